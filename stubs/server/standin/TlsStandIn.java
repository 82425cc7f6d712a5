package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the far side of TlsTunnelProxy: a TLS server on 127.0.0.1 with the API stand-in's
 * certificate (stubs/standin.p12). A client that speaks first sends an HTTP CONNECT, answered 200;
 * a client that waits gets the SMTP exchange (220 greeting, a multi-line 250 to EHLO, 354 to
 * DATA). Either way it then relays to 127.0.0.1:RELAY-PORT in place of 127.0.0.1:1194; when that
 * port cannot be reached, CONNECT is answered 502 and DATA 554.
 *
 * Run: mvn -q test-compile && java -cp target/test-classes standin.TlsStandIn PORT RELAY-PORT
 */
public final class TlsStandIn implements Closeable {
    private final ServerSocket listener;
    private final int relayPort;

    public TlsStandIn(int port, int relayPort) throws Exception {
        this.relayPort = relayPort;
        listener = ApiStandIn.serverContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        start(this::acceptLoop);
    }

    public int port() {
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                start(() -> serve(client));
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            socket.setSoTimeout(1000);
            String head = null;
            try {
                head = ApiStandIn.readHead(in);
            } catch (SocketTimeoutException smtp) {
                // The client waits for a greeting: SMTP.
            }
            socket.setSoTimeout(0);
            Socket target;
            if (head != null) {
                target = head.startsWith("CONNECT ") ? connect() : null;
                write(out, target == null ? "HTTP/1.1 502 Bad Gateway\r\n\r\n" : "HTTP/1.1 200 Connection established\r\n\r\n");
            } else {
                write(out, "220 stand-in ESMTP\r\n");
                readLine(in);
                write(out, "250-stand-in\r\n250-8BITMIME\r\n250 SIZE 0\r\n");
                readLine(in);
                target = connect();
                write(out, target == null ? "554 no relay\r\n" : "354 go ahead\r\n");
            }
            if (target != null) {
                try (Socket relay = target) {
                    Thread back = start(() -> copy(relay, socket));
                    copy(socket, relay);
                    back.join();
                }
            }
        } catch (Exception e) {
            System.out.println("tls stand-in: " + e);
        }
    }

    private Socket connect() {
        try {
            return new Socket(InetAddress.getByName("127.0.0.1"), relayPort);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next; (next = in.read()) != -1 && next != '\n'; ) {
            line.write(next);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Copies until the input ends, then ends the output's side of the connection. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException ignored) {
        }
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task, "TlsStandIn");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    public static void main(String[] args) throws Exception {
        TlsStandIn standIn = new TlsStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("tls stand-in: listening on 127.0.0.1:" + standIn.port() + ", relaying to 127.0.0.1:" + args[1]);
        Thread.currentThread().join();
    }
}
