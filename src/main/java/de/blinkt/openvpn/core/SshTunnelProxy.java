/*
 * Forwards local TCP connections through an SSH session to a port on the SSH server's own loopback
 * address. start connects, protects the transport socket from VPN routing when a protector is
 * given, authenticates by password, opens an ephemeral loopback listener and starts an accept
 * thread. Each accepted socket is bridged on a worker that opens a direct-tcpip channel and pumps
 * bytes both ways on two more threads. The running flag, the sockets set and the ssh client are
 * shared by these threads. close clears the flag, closes the listener and sockets, and then
 * disconnects SSH.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import de.blinkt.openvpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.DirectConnection;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;

/// OpenSSH-compatible local port forwarding equivalent to `ssh -L local:target`.
final class SshTunnelProxy implements AutoCloseable {
    private static final String TAG = "OpenVPNSshTunnel";
    /**
     * Bound on the SSH TCP connect in milliseconds, i.e. 15 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final int targetPort;
    private final TlsTunnelProxy.SocketProtector protector;
    /**
     * Becomes true only once authentication and the listener are ready, and is cleared first in
     * close, so the loops can tell a deliberate shutdown from a real error and skip logging.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Identity-based set of accepted local sockets still being bridged, guarded by its own
     * monitor, so close can force open bridges to end.
     */
    private final Set<Socket> sockets =
            Collections.newSetFromMap(new IdentityHashMap<Socket, Boolean>());

    /**
     * Created by start and released by close; ssh is also read under the object lock in bridge.
     */
    private ServerSocket listener;
    private Thread acceptThread;
    private SSHClient ssh;

    /**
     * Validates before any network work: host must be non-blank, both ports in 1..65535 and
     * username non-empty. A null password becomes an empty string, and a null protector skips
     * socket protection.
     */
    SshTunnelProxy(String host, int port, String username, String password, int targetPort,
                   TlsTunnelProxy.SocketProtector protector) {
        if (host == null || host.trim().isEmpty() || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid SSH endpoint");
        }
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("SSH username is required");
        }
        if (targetPort < 1 || targetPort > 65535) {
            throw new IllegalArgumentException("Invalid SSH target port");
        }
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password == null ? "" : password;
        this.targetPort = targetPort;
        this.protector = protector;
    }

    /**
     * A second call while running just returns the existing port. A failure in connect, protect or
     * auth propagates with running still false, leaving ssh set so that close can still disconnect
     * it. Returns the ephemeral loopback port to connect to.
     */
    synchronized int start() throws IOException {
        if (running.get()) return listener.getLocalPort();

        updateTunnelState("SSH_TUNNEL_CONNECTING", R.string.state_ssh_tunnel_connecting);
        ssh = createClient();
        ssh.addHostKeyVerifier(new PromiscuousVerifier());
        ssh.setConnectTimeout(CONNECT_TIMEOUT_MS);
        ssh.connect(host, port);
        // Protection happens right after connect so the SSH transport stays outside the VPN's
        // routing; a refusal makes start throw before authentication.
        protectUnderlyingSocket(ssh);

        updateTunnelState("SSH_TUNNEL_AUTHENTICATING",
                R.string.state_ssh_tunnel_authenticating);
        ssh.authPassword(username, password);
        // Port 0 asks for any free port, with a backlog of 16, bound to loopback only so nothing
        // off the device can reach the forward.
        listener = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        // Must be set before the accept thread starts, otherwise acceptLoop would see false and
        // exit at once.
        running.set(true);
        acceptThread = new Thread(this::acceptLoop, "OpenVPNSshTunnelAccept");
        acceptThread.start();
        updateTunnelState("SSH_TUNNEL_ESTABLISHED", R.string.state_ssh_tunnel_established);
        Log.i(TAG, "Listening on 127.0.0.1:" + listener.getLocalPort()
                + " for SSH forwarding");
        return listener.getLocalPort();
    }

    /**
     * Reports each step as a connecting state with no server reply yet.
     */
    private static void updateTunnelState(String state, int messageResId) {
        VpnStatus.updateStateString(state, "", messageResId,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
    }

    /**
     * Drops every host key algorithm whose name starts with ecdsa-sha2- (e.g.
     * ecdsa-sha2-nistp256). It also drops curve25519- key exchanges when the runtime has no
     * X25519, so only the remaining algorithms are offered.
     */
    private static SSHClient createClient() {
        DefaultConfig config = new DefaultConfig();
        List<net.schmizz.sshj.common.Factory.Named<com.hierynomus.sshj.key.KeyAlgorithm>>
                keyAlgorithms = new ArrayList<>();
        for (net.schmizz.sshj.common.Factory.Named<com.hierynomus.sshj.key.KeyAlgorithm> algorithm :
                config.getKeyAlgorithms()) {
            if (!algorithm.getName().startsWith("ecdsa-sha2-")) keyAlgorithms.add(algorithm);
        }
        config.setKeyAlgorithms(keyAlgorithms);
        if (!supportsX25519()) {
            List<net.schmizz.sshj.common.Factory.Named<net.schmizz.sshj.transport.kex.KeyExchange>>
                    keyExchanges = new ArrayList<>();
            for (net.schmizz.sshj.common.Factory.Named<net.schmizz.sshj.transport.kex.KeyExchange>
                    algorithm : config.getKeyExchangeFactories()) {
                if (!algorithm.getName().startsWith("curve25519-")) keyExchanges.add(algorithm);
            }
            config.setKeyExchangeFactories(keyExchanges);
            Log.i(TAG, "X25519 is unavailable; excluding Curve25519 SSH key exchanges");
        }
        return new SSHClient(config);
    }

    /**
     * A missing X25519 KeyPairGenerator surfaces as NoSuchAlgorithmException, a
     * GeneralSecurityException, and yields false.
     */
    private static boolean supportsX25519() {
        try {
            java.security.KeyPairGenerator.getInstance("X25519");
            return true;
        } catch (GeneralSecurityException ignored) {
            return false;
        }
    }

    /**
     * Runs on acceptThread until running is false. close unblocks accept by closing the listener,
     * and the resulting exception is logged only if still running.
     */
    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket local = listener.accept();
                local.setTcpNoDelay(true);
                synchronized (sockets) {
                    // Registered before handing off to a worker so close can reach the socket even
                    // if the bridge has not started yet.
                    sockets.add(local);
                }
                workers.execute(() -> bridge(local));
            } catch (IOException e) {
                if (running.get()) Log.w(TAG, "SSH accept failed", e);
            }
        }
    }

    /**
     * Owns local for its whole life: whatever happens, the channel and socket are closed and the
     * socket is deregistered. It blocks in pump until both directions end.
     */
    private void bridge(Socket local) {
        DirectConnection remote = null;
        try {
            // Holding the object lock serialises channel opening with start and close, so close
            // cannot null ssh between the check and newDirectConnection.
            synchronized (this) {
                if (!running.get() || ssh == null) {
                    throw new IOException("SSH tunnel is stopped");
                }
                // The forwarded target is 127.0.0.1 as seen from the SSH server.
                remote = ssh.newDirectConnection("127.0.0.1", targetPort);
            }
            pump(local, remote.getInputStream(), remote.getOutputStream());
        } catch (IOException e) {
            // Errors after close are expected and stay silent; otherwise they go to both logcat
            // and the VPN log.
            if (running.get()) {
                String message = "SSH forwarding to 127.0.0.1:" + targetPort + " failed: "
                        + e.getMessage();
                Log.w(TAG, message, e);
                VpnStatus.logError(message);
            }
        } finally {
            try {
                if (remote != null) remote.close();
            } catch (IOException ignored) {}
            try {
                local.close();
            } catch (IOException ignored) {}
            synchronized (sockets) {
                sockets.remove(local);
            }
        }
    }

    /**
     * Copies each direction on its own thread and waits for both. An interrupt ends the wait
     * early, restores the flag and returns so bridge closes everything.
     */
    private static void pump(Socket local, InputStream remoteInput, OutputStream remoteOutput)
            throws IOException {
        OutputStream localOutput = local.getOutputStream();
        InputStream localInput = local.getInputStream();
        Thread outbound = new Thread(() -> copy(localInput, remoteOutput),
                "OpenVPNSshLocalToRemote");
        Thread inbound = new Thread(() -> copy(remoteInput, localOutput),
                "OpenVPNSshRemoteToLocal");
        outbound.start();
        inbound.start();
        try {
            outbound.join();
            inbound.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses a 16 KiB buffer and flushes after every chunk so small interactive writes are not held
     * back. Read or write errors end the copy silently.
     */
    private static void copy(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[16_384];
            int read;
            // read returns -1 only at end of stream, which ends the loop; any non-negative count
            // is forwarded.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                output.flush();
            }
        } catch (IOException ignored) {
        } finally {
            // Passes the end on: EOF to the channel, or the local socket closed.
            try {
                output.close();
            } catch (IOException ignored) {}
        }
    }

    /// SSHJ does not expose its transport socket publicly, so it is located by a
    /// depth-limited reflective search of the object graph reachable from `SSHClient`.
    private void protectUnderlyingSocket(SSHClient client) {
        // Without a protector no reflective search runs at all.
        if (protector == null) return;
        Socket underlying = findSocket(client, Collections.newSetFromMap(
                new IdentityHashMap<Object, Boolean>()), 0);
        // A socket that is found but refused aborts start. A socket that cannot be found only logs
        // a warning and the tunnel carries on unprotected.
        if (underlying != null && !protector.protect(underlying)) {
            throw new IllegalStateException("Unable to protect SSH socket from VPN routing");
        }
        if (underlying == null) {
            Log.w(TAG, "SSH transport socket could not be located for VPN protection");
        }
    }

    /**
     * Depth-first walk over reference fields of the class and its superclasses, returning the
     * first Socket reached. The client is depth 0 and objects six references away are still
     * checked. The visited identity set ends cycles, primitives and java.lang types such as String
     * are skipped, and fields that throw on access are ignored.
     */
    private static Socket findSocket(Object candidate, Set<Object> visited, int depth) {
        if (candidate == null || depth > 6 || !visited.add(candidate)) return null;
        if (candidate instanceof Socket) return (Socket) candidate;

        for (Class<?> type = candidate.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    if (field.getType().isPrimitive() ||
                            field.getType().getName().startsWith("java.lang.")) {
                        continue;
                    }
                    field.setAccessible(true);
                    Socket nested = findSocket(field.get(candidate), visited, depth + 1);
                    if (nested != null) return nested;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Clearing running first makes the accept loop and bridges treat the coming exceptions as
     * shutdown. Closing the listener and sockets unblocks their I/O, and shutdownNow interrupts
     * workers. Nulling ssh last makes later bridge calls refuse new channels. Each resource is
     * null-checked, so this also works after a failed start.
     */
    @Override
    public synchronized void close() {
        running.set(false);
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException ignored) {}
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
            sockets.clear();
        }
        workers.shutdownNow();
        if (ssh != null) {
            try {
                ssh.disconnect();
                ssh.close();
            } catch (IOException ignored) {}
        }
        ssh = null;
    }
}
