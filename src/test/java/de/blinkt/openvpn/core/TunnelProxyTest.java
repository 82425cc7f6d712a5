/*
 * Runs the TLS and SSH tunnel proxies against local servers, checking that bytes reach an echo
 * server and come back, and that failures close the client. Before each test, a daemon thread runs
 * a loopback echo server that writes back everything it reads and counts the bytes. After each
 * test, closing its server socket ends that thread's loop. The TLS tests put a TlsStandIn on a
 * free port in front of the echo server or of a closed port, start a TlsTunnelProxy toward it, and
 * talk to the local port that start returns. The SSH test starts an Apache MINA SSHD server with
 * password login and forwarding allowed.
 */
package de.blinkt.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.TlsStandIn;

/**
 * Robolectric supplies android.util.Log, so VpnStatus lines land in ShadowLog, where the first
 * test reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelProxyTest {
    /**
     * Holds the generated SSH host key; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerSocket echo;
    /**
     * Total bytes echoed over all connections; the closed-port test expects it to stay 0.
     */
    private final AtomicInteger echoed = new AtomicInteger();

    @Before
    public void startEcho() throws IOException {
        // Port 0 picks a free port, with a backlog of 50, bound to loopback only.
        echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!echo.isClosed()) {
                // Connections are served one at a time: each is echoed until the client's input
                // ends, then closed before the next accept.
                try (Socket socket = echo.accept()) {
                    // transferTo copies until end of stream and returns the byte count, which is
                    // added to echoed.
                    echoed.addAndGet((int) socket.getInputStream().transferTo(socket.getOutputStream()));
                } catch (IOException ignored) {
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive while accept is blocked.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopEcho() throws IOException {
        // Closing the socket makes the blocked accept throw, and the isClosed check then ends the
        // echo loop.
        echo.close();
    }

    @Test
    public void tlsTunnelCarriesBytesBothWaysInHttpAndSmtpMode() throws Exception {
        // Both upstream modes must carry the same bytes; each round sends a text naming its mode,
        // so failures show which mode broke.
        for (int mode : new int[] {TlsTunnelProxy.MODE_HTTP, TlsTunnelProxy.MODE_SMTP}) {
            // Clearing the log keeps the second round from passing on the first round's
            // TLS_TUNNEL_ESTABLISHED line.
            ShadowLog.clear();
            // far listens on a free port toward the echo server; both far and the proxy are closed
            // at the end of each round.
            try (TlsStandIn far = new TlsStandIn(0, echo.getLocalPort());
                 // The protector refuses a connected socket: VpnService must see it before it connects.
                 TlsTunnelProxy proxy = new TlsTunnelProxy("127.0.0.1", far.port(), null, mode, socket -> !socket.isConnected())) {
                // start returns the proxy's local port, and the text must come back unchanged
                // after passing the proxy, far and the echo server.
                assertEquals("ping " + mode, roundTrip(proxy.start(), "ping " + mode));
                // VpnStatus logs under the OpenVPNStatus tag with the state first, so the matching
                // line starts with the state name.
                assertTrue(ShadowLog.getLogsForTag("OpenVPNStatus").stream()
                        .anyMatch(log -> log.msg.startsWith("TLS_TUNNEL_ESTABLISHED")));
            }
        }
    }

    @Test
    public void connectAnsweredWithoutTwoHundredClosesTheClient() throws Exception {
        int closed;
        // Binding a socket and closing it at once yields a port that nothing listens on.
        try (ServerSocket unused = new ServerSocket(0)) {
            closed = unused.getLocalPort();
        }
        // far is pointed at the closed port, and this protector accepts every socket.
        try (TlsStandIn far = new TlsStandIn(0, closed);
             TlsTunnelProxy proxy = new TlsTunnelProxy("127.0.0.1", far.port(), null, TlsTunnelProxy.MODE_HTTP, socket -> true);
             Socket client = new Socket(InetAddress.getByName("127.0.0.1"), proxy.start())) {
            client.getOutputStream().write("lost".getBytes(StandardCharsets.US_ASCII));
            // The read timeout turns a hang into a SocketTimeoutException, so the test fails
            // instead of blocking.
            client.setSoTimeout(10_000);
            // -1 means the proxy closed the connection without passing any data back.
            assertEquals(-1, client.getInputStream().read());
        }
        // Nothing reached the echo server, since no bytes were counted.
        assertEquals(0, echoed.get());
    }

    @Test
    public void certificateWithoutTheNameClosesTheClient() throws Exception {
        // The stand-in's certificate holds 127.0.0.1 but not localhost.
        try (TlsStandIn far = new TlsStandIn(0, echo.getLocalPort());
             TlsTunnelProxy proxy = new TlsTunnelProxy("localhost", far.port(), null, TlsTunnelProxy.MODE_HTTP, socket -> true);
             Socket client = new Socket(InetAddress.getByName("127.0.0.1"), proxy.start())) {
            client.setSoTimeout(10_000);
            // With the host given as localhost, the certificate does not match, so the client sees
            // end of stream without sending anything.
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void sshTunnelForwardsToTheTargetPortAndRefusesAWrongPassword() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated into the temporary folder on first use.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(folder.getRoot().toPath().resolve("host.key"));
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        // Only user vpn with password secret is let in.
        sshd.setPasswordAuthenticator((user, password, session) -> "vpn".equals(user) && "secret".equals(password));
        // Forwarding must be allowed, or the tunnel could not reach the echo port.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        // The SSH proxy logs in and forwards its returned local port to the echo server's port.
        try (SshTunnelProxy proxy = new SshTunnelProxy("127.0.0.1", sshd.getPort(), "vpn", "secret", echo.getLocalPort(), socket -> true)) {
            assertEquals("ping over ssh", roundTrip(proxy.start(), "ping over ssh"));
            // A second proxy with the wrong password must throw IOException from start, before any
            // local port is returned.
            assertThrows(IOException.class, () -> new SshTunnelProxy("127.0.0.1", sshd.getPort(), "vpn", "wrong", echo.getLocalPort(), socket -> true).start());
        } finally {
            // stop(true) stops the server at once, and the finally runs this even when an
            // assertion failed.
            sshd.stop(true);
        }
    }

    /** Sends the text through the local port and reads the echo back. */
    private static String roundTrip(int port, String text) throws IOException {
        try (Socket client = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            client.setSoTimeout(10_000);
            client.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
            // US-ASCII maps each char to one byte, and the echo returns as many bytes as were
            // sent, so the buffer has the text's length.
            byte[] back = new byte[text.length()];
            InputStream in = client.getInputStream();
            // read may return fewer bytes than asked for, so the loop repeats until the buffer is
            // full.
            for (int read = 0, n; read < back.length; read += n) {
                n = in.read(back, read, back.length - read);
                // End of stream before the whole text arrived means the tunnel closed early.
                if (n < 0) {
                    throw new IOException("closed after " + read + " bytes");
                }
            }
            return new String(back, StandardCharsets.US_ASCII);
        }
    }
}
