/*
 * Runs a loopback TCP listener that, for each local connection, opens a TLS connection to the
 * configured remote endpoint, sends a plain-text preamble inside it (an HTTP CONNECT request or an
 * SMTP greeting, EHLO and DATA exchange) and then copies bytes both ways until a side closes.
 * start binds the listener and launches an accept thread; acceptLoop hands each client to bridge
 * on a daemon thread pool, and bridge builds the protected TLS socket, runs the handshake for the
 * mode, forwards any leftover bytes and calls pump. The running flag and the activeSockets set are
 * shared across these threads so close can stop accepting and shut every open connection at once.
 * Progress is reported through VpnStatus state strings.
 */
package de.blinkt.openvpn.core;

import android.os.Build;
import android.util.Log;

import de.blinkt.openvpn.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class TlsTunnelProxy implements AutoCloseable {
    /**
     * The only accepted mode values; the constructor rejects any other number.
     */
    static final int MODE_HTTP = 1;
    static final int MODE_SMTP = 2;

    private static final String TAG = "OpenVPNTlsTunnel";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /**
     * Caps the bytes read for one SMTP reply line or one HTTP response header; reaching it fails
     * the handshake with an IOException.
     */
    private static final int MAX_HANDSHAKE_BYTES = 64 * 1024;

    private final String host;
    private final int port;
    private final String sniHost;
    private final int mode;
    private final SocketProtector protector;
    private final AtomicBoolean running = new AtomicBoolean();
    private final ExecutorService workers =
            Executors.newCachedThreadPool(new TunnelThreadFactory());
    /**
     * Holds both the loopback and TLS sockets of bridges in progress so close can shut them from
     * another thread; worker threads add and remove entries while close iterates, hence the
     * concurrent set.
     */
    private final Set<Socket> activeSockets =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ServerSocket listener;
    private Thread acceptThread;

    /**
     * Called on each outgoing TLS socket before it connects; returning false makes that bridge
     * fail instead of connecting.
     */
    interface SocketProtector {
        boolean protect(Socket socket);
    }

    /**
     * Ports outside 1 to 65535 and blank hosts are rejected; a null or blank sniHost falls back to
     * host, so SNI always has a name.
     */
    TlsTunnelProxy(String host, int port, String sniHost, int mode, SocketProtector protector) {
        if (host == null || host.trim().isEmpty() || port < 1 || port > 65_535) {
            throw new IllegalArgumentException("Invalid TLS tunnel endpoint");
        }
        if (mode != MODE_HTTP && mode != MODE_SMTP) {
            throw new IllegalArgumentException("Invalid TLS tunnel mode");
        }
        this.host = host;
        this.port = port;
        this.sniHost = sniHost == null || sniHost.trim().isEmpty() ? host : sniHost;
        this.mode = mode;
        this.protector = protector;
    }

    /**
     * While running, a repeat call just returns the existing port. Binding to port 0 lets the
     * system pick a free port, which callers learn only from the return value.
     */
    synchronized int start() throws IOException {
        if (running.get()) {
            return listener.getLocalPort();
        }
        listener = new ServerSocket();
        listener.setReuseAddress(false);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        // Set before the accept thread starts so its loop condition sees true on the first check.
        running.set(true);
        acceptThread = new Thread(this::acceptLoop, "OpenVPNTlsTunnelAccept");
        acceptThread.start();
        Log.i(TAG, "Listening on 127.0.0.1:" + listener.getLocalPort() + " for "
                + (mode == MODE_HTTP ? "HTTPS" : "SMTP") + " tunnel");
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket client = listener.accept();
                client.setTcpNoDelay(true);
                workers.execute(() -> bridge(client));
            } catch (IOException e) {
                if (running.get()) {
                    Log.w(TAG, "Loopback tunnel accept failed", e);
                }
            }
        }
    }

    private void bridge(Socket client) {
        activeSockets.add(client);
        SSLSocket tls = null;
        try {
            updateTunnelState("TLS_TUNNEL_CONNECTING", R.string.state_tls_tunnel_connecting);
            Log.i(TAG, "Opening TLS " + (mode == MODE_HTTP ? "HTTPS" : "SMTP")
                    + " tunnel to " + host + ":" + port);
            tls = createProtectedTlsSocket();
            activeSockets.add(tls);
            // HTTP mode may return bytes read beyond the response header; SMTP mode always returns
            // an empty array.
            byte[] pending = mode == MODE_HTTP ? doHttpHandshake(tls) : doSmtpHandshake(tls);
            updateTunnelState("TLS_TUNNEL_ESTABLISHED", R.string.state_tls_tunnel_established);
            Log.i(TAG, "TLS tunnel established to " + host + ":" + port);
            if (pending.length != 0) {
                client.getOutputStream().write(pending);
                client.getOutputStream().flush();
            }
            pump(client, tls);
        } catch (IOException | GeneralSecurityException e) {
            Log.w(TAG, "TLS " + (mode == MODE_HTTP ? "HTTP" : "SMTP") + " tunnel failed", e);
        } finally {
            // Sockets leave the shared set before closing, and closing here also covers failures
            // that happen before pump runs.
            removeActiveSocket(tls);
            removeActiveSocket(client);
            closeQuietly(tls);
            closeQuietly(client);
        }
    }

    private static void updateTunnelState(String state, int resId) {
        VpnStatus.updateStateString(state, "", resId,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
    }

    private void removeActiveSocket(Socket socket) {
        if (socket != null) {
            activeSockets.remove(socket);
        }
    }

    private SSLSocket createProtectedTlsSocket() throws IOException, GeneralSecurityException {
        // Null key and trust managers make the context use the platform defaults, so the server
        // certificate is checked against the system trust store.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
        socket.setEnabledProtocols(enabledTlsProtocols(socket));
        // Protection must happen before connect, since the route is chosen when the connection is
        // made.
        if (!protector.protect(socket)) {
            closeQuietly(socket);
            throw new IOException("Unable to protect TLS tunnel socket from VPN routing");
        }
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        // SNI and hostname checking must be set after connect but before startHandshake, or the
        // handshake would go out without them.
        applySni(socket);
        updateTunnelState("TLS_TUNNEL_HANDSHAKE", R.string.state_tls_tunnel_handshake);
        socket.startHandshake();
        Log.i(TAG, "Outer TLS handshake complete");
        return socket;
    }

    private void applySni(SSLSocket socket) throws IOException {
        // Below Android N no SNI or hostname check is set. The parameter classes and methods are
        // found by reflection; any lookup or call failure becomes an IOException, so bridge treats
        // it as a tunnel failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            Class<?> serverNameClass = Class.forName("javax.net.ssl.SNIHostName");
            Class<?> sslParametersClass = Class.forName("javax.net.ssl.SSLParameters");
            Constructor<?> constructor = serverNameClass.getConstructor(String.class);
            Method getSsl = SSLSocket.class.getMethod("getSSLParameters");
            Method setServerNames = sslParametersClass.getMethod("setServerNames", List.class);
            Method setSsl = SSLSocket.class.getMethod("setSSLParameters", sslParametersClass);
            Object serverName = constructor.newInstance(sniHost);
            Object parameters = getSsl.invoke(socket);
            setServerNames.invoke(parameters, Collections.singletonList(serverName));
            // The certificate must be valid for the SNI name, checked as for HTTPS.
            sslParametersClass.getMethod("setEndpointIdentificationAlgorithm", String.class)
                    .invoke(parameters, "HTTPS");
            setSsl.invoke(socket, parameters);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unable to configure TLS SNI", e);
        }
    }

    private byte[] doHttpHandshake(SSLSocket tls) throws IOException {
        updateTunnelState("TLS_TUNNEL_HTTP_CONNECT", R.string.state_tls_tunnel_http_connect);
        // The request names a fixed target host and port regardless of the configured endpoint.
        writeAscii(tls.getOutputStream(), "CONNECT 127.0.0.1:1194 HTTP/1.1\r\n"
                + "Host: 127.0.0.1:1194\r\n"
                + "Proxy-Connection: keep-alive\r\n"
                + "\r\n");

        byte[] response = readThroughDoubleCrlf(tls.getInputStream());
        // Index of the first CR of the blank line; for "HTTP/1.1 200 OK\r\n\r\n" (19 bytes) it is
        // 15, so the header is 15 bytes and pending is 19 - 15 - 4 = 0.
        int headerEnd = findDoubleCrlf(response);
        String header = new String(response, 0, headerEnd, StandardCharsets.US_ASCII);
        // Only a 200 status with either prefix passes; a reply such as "HTTP/1.1 407 ..." is
        // rejected and only its first line goes into the message.
        if (!header.startsWith("HTTP/1.1 200")
                && !header.startsWith("HTTP/1.0 200")) {
            throw new IOException("Tunnel HTTP CONNECT was rejected: " + firstLine(header));
        }
        Log.i(TAG, "HTTP CONNECT accepted");
        // Bytes already read past the header belong to the tunnelled stream
        byte[] pending = new byte[response.length - headerEnd - 4];
        System.arraycopy(response, headerEnd + 4, pending, 0, pending.length);
        return pending;
    }

    private byte[] doSmtpHandshake(SSLSocket tls) throws IOException {
        InputStream in = tls.getInputStream();
        OutputStream out = tls.getOutputStream();

        updateTunnelState("TLS_TUNNEL_SMTP_GREETING", R.string.state_tls_tunnel_smtp_greeting);
        // Each step waits for its code: 220 for the greeting, 250 after EHLO and 354 after DATA,
        // after which every byte sent counts as message content.
        expectSmtpReply(in, 220);
        updateTunnelState("TLS_TUNNEL_SMTP_EHLO", R.string.state_tls_tunnel_smtp_ehlo);
        writeAscii(out, "EHLO localhost\r\n");
        expectSmtpReply(in, 250);
        updateTunnelState("TLS_TUNNEL_SMTP_DATA", R.string.state_tls_tunnel_smtp_data);
        writeAscii(out, "DATA\r\n");
        expectSmtpReply(in, 354);
        Log.i(TAG, "SMTP DATA accepted");
        // Replies are read one byte at a time, so nothing past the 354 line has been consumed and
        // there is nothing left to forward.
        return new byte[0];
    }

    private static void writeAscii(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Only the first line's code is compared. For "250-first" then "250 last", the loop reads
     * lines until one with the same code and a space at index 3, so the whole multi-line reply is
     * drained before the next command.
     */
    private static void expectSmtpReply(InputStream in, int expectedCode) throws IOException {
        String line = readCrlfLine(in);
        int code = smtpCode(line);
        boolean continued = line.length() > 3 && line.charAt(3) == '-';
        while (continued) {
            String nextLine = readCrlfLine(in);
            int nextCode = smtpCode(nextLine);
            if (nextCode == code && nextLine.length() > 3 && nextLine.charAt(3) == ' ') {
                break;
            }
        }
        if (code != expectedCode) {
            throw new IOException("Tunnel SMTP command was rejected: " + line);
        }
    }

    private static int smtpCode(String line) throws IOException {
        if (line.length() < 3
                || !Character.isDigit(line.charAt(0))
                || !Character.isDigit(line.charAt(1))
                || !Character.isDigit(line.charAt(2))) {
            throw new IOException("Invalid SMTP response: " + line);
        }
        return Integer.parseInt(line.substring(0, 3));
    }

    /**
     * Reads single bytes so nothing past the line is taken from the stream. Only CR followed by LF
     * ends a line, and both are stripped from the result.
     */
    private static String readCrlfLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int previous = -1;
        while (line.size() < MAX_HANDSHAKE_BYTES) {
            int next = in.read();
            if (next < 0) {
                throw new IOException("Unexpected EOF during SMTP handshake");
            }
            line.write(next);
            if (previous == '\r' && next == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, bytes.length - 2, StandardCharsets.US_ASCII);
            }
            previous = next;
        }
        throw new IOException("SMTP response exceeds limit");
    }

    /**
     * The returned bytes include the terminating CR LF CR LF; reading stops right after it, so
     * bytes after the header stay in the stream.
     */
    private static byte[] readThroughDoubleCrlf(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (output.size() < MAX_HANDSHAKE_BYTES) {
            int next = in.read();
            if (next < 0) {
                throw new IOException("Unexpected EOF during HTTP handshake");
            }
            output.write(next);
            byte[] bytes = output.toByteArray();
            if (findDoubleCrlf(bytes) >= 0) {
                return bytes;
            }
        }
        throw new IOException("HTTP CONNECT response exceeds limit");
    }

    private static int findDoubleCrlf(byte[] bytes) {
        // Starts at 3 so the four-byte window fits; the result is the index of the first CR, or -1
        // when no blank line is present.
        for (int i = 3; i < bytes.length; i++) {
            if (bytes[i - 3] == '\r' && bytes[i - 2] == '\n'
                    && bytes[i - 1] == '\r' && bytes[i] == '\n') {
                return i - 3;
            }
        }
        return -1;
    }

    private static String firstLine(String value) {
        int end = value.indexOf("\r\n");
        return end >= 0 ? value.substring(0, end) : value;
    }

    /**
     * TLS 1.2 is required and any older protocol is left disabled; TLS 1.3 is added first when the
     * socket supports it.
     */
    private static String[] enabledTlsProtocols(SSLSocket socket) throws IOException {
        String[] supported = socket.getSupportedProtocols();
        boolean tls12 = false;
        boolean tls13 = false;
        for (String protocol : supported) {
            if ("TLSv1.2".equals(protocol)) {
                tls12 = true;
            }
            if ("TLSv1.3".equals(protocol)) {
                tls13 = true;
            }
        }
        if (!tls12) {
            throw new IOException("TLS 1.2 is not supported on this device");
        }
        return tls13 ? new String[]{ "TLSv1.3", "TLSv1.2" } : new String[]{ "TLSv1.2" };
    }

    /**
     * Blocks the bridge thread until both copy tasks finish. An interrupt, such as from
     * shutdownNow in close, ends the wait, keeps the interrupt flag set and still closes both
     * sockets.
     */
    private void pump(Socket client, Socket tls) {
        CountDownLatch done = new CountDownLatch(2);
        workers.execute(() -> copy(client, tls, done));
        workers.execute(() -> copy(tls, client, done));
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            closeQuietly(client);
            closeQuietly(tls);
        }
    }

    private static void copy(Socket input, Socket output, CountDownLatch done) {
        try {
            InputStream in = input.getInputStream();
            OutputStream out = output.getOutputStream();
            byte[] buffer = new byte[16 * 1024];
            // Each chunk is flushed as soon as it is written so data is forwarded without waiting
            // for the 16 KiB buffer to fill.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            // Ends the other direction too, which would otherwise wait on a side that is still open.
            closeQuietly(output);
            done.countDown();
        }
    }

    @Override
    public synchronized void close() {
        // getAndSet lets only the first caller run the teardown; later calls return at once.
        if (!running.getAndSet(false)) {
            return;
        }
        // Closing the listener makes the blocked accept throw, which lets acceptLoop see running
        // as false and exit.
        closeQuietly(listener);
        for (Socket socket : activeSockets) {
            closeQuietly(socket);
        }
        activeSockets.clear();
        if (acceptThread != null) {
            acceptThread.interrupt();
        }
        // shutdownNow interrupts pool threads, including bridge threads waiting in pump, and the
        // pool accepts no new tasks after this.
        workers.shutdownNow();
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Daemon threads keep the process from being held open by tunnel work; every pool thread gets
     * the same name.
     */
    private static final class TunnelThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "OpenVPNTlsTunnel");
            thread.setDaemon(true);
            return thread;
        }
    }
}
