/*
 * Measures the time to reach each server host on four background threads. Each result goes to the
 * listener on the main thread as it completes, so results come in completion order, not list
 * order. close stops the pool, and probes still queued are dropped.
 */
package org.strongswan.android.data;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Measures latency to each server host and reports results as they finish. */
public class ServerLatencyProbe {
    public interface Listener {
        void onResult(FlowServer server, Long latencyMs);
    }

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    public void probe(List<FlowServer> servers, Listener listener) {
        for (FlowServer server : servers) {
            executor.execute(() -> {
                Long latency = measure(server.getHost());
                main.post(() -> {
                    // Updated on the main thread, the same thread that delivers the result to the
                    // listener.
                    server.setLatencyMs(latency);
                    listener.onResult(server, latency);
                });
            });
        }
    }

    private Long measure(String host) {
        // Try a reachability check first, then fall back to a TCP connect on port 443.
        long start = System.currentTimeMillis();
        // The start time is taken before the name lookup, so the first measurement includes DNS
        // resolution.
        try {
            InetAddress address = InetAddress.getByName(host);
            // Times out after 1800 ms. On an error or no reply, the TCP attempt below runs with a
            // fresh start time.
            if (address.isReachable(1800)) {
                return System.currentTimeMillis() - start;
            }
        } catch (Exception ignore) { }

        start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 443), 1800);
            return System.currentTimeMillis() - start;
        } catch (Exception ignore) {
            // Null means neither method reached the host within its timeout, or the name could not
            // be resolved.
            return null;
        }
    }

    public void close() {
        // Interrupts running probes. Any probe() call after this is rejected by the executor.
        executor.shutdownNow();
    }
}
