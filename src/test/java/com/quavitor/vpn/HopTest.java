/*
 * Checks the service's local SOCKS5 hop over real loopback sockets, and checks Socks5.parseRequest
 * directly on byte arrays. Before each test, setUp starts a loopback echo server, then starts the
 * hop through steerHop and keeps the port it returns. The socket tests send a no-auth greeting and
 * a request, read the 10-byte reply, and then pass bytes through the hop to the echo server or to
 * a one-shot server. tearDown stops the hop before closing the echo socket.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The local SOCKS5 hop relaying a client on this machine to a TCP server on 127.0.0.1, and Socks5's parser. */
@RunWith(RobolectricTestRunner.class)
public class HopTest {
    private ServerSocket echo;
    private QuavitorVpnService svc;
    private int hopPort;

    @Before
    public void setUp() throws Exception {
        echo = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // The accept loop only ends when echo.close() in tearDown makes accept throw, and that
        // exception is swallowed.
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            // This copies until the client half-closes or drops the connection, so
                            // every byte written comes back in order.
                            c.getInputStream().transferTo(c.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive if the accept loop is still blocked when the
        // run ends.
        server.setDaemon(true);
        server.start();
        // Started as the service starts it for a rung whose path goes through the hop.
        svc = Robolectric.buildService(QuavitorVpnService.class).get();
        hopPort = svc.steerHop(new JSONObject().put("key", "nl-1/hop").put("hop", true));
    }

    @After
    public void tearDown() throws Exception {
        svc.stopHop();
        echo.close();
    }

    /** Greets, sends the request and returns the connected client with the 10-byte reply read. */
    private Socket socks(byte[] request, byte[] reply) throws Exception {
        // The hop listens on loopback at the port steerHop returned.
        Socket c = new Socket("127.0.0.1", hopPort);
        c.setSoTimeout(5000);
        // Greeting: version 5, one method offered, method 0 (no authentication); the hop must
        // choose method 0, giving {5, 0}.
        c.getOutputStream().write(new byte[] {5, 1, 0});
        DataInputStream in = new DataInputStream(c.getInputStream());
        byte[] method = new byte[2];
        in.readFully(method);
        assertArrayEquals(new byte[] {5, 0}, method);
        c.getOutputStream().write(request);
        // readFully blocks until every byte of reply arrives, and fails on EOF or after the 5000
        // ms timeout.
        in.readFully(reply);
        return c;
    }

    private byte[] connectByName(String name) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        // The request has 4 header bytes, a length byte, the name and 2 port bytes; "localhost"
        // gives 9 + 7 = 16 bytes. r[2] stays 0 as the reserved byte, and type 3 marks a domain
        // name.
        byte[] r = new byte[n.length + 7];
        r[0] = 5; r[1] = 1; r[3] = 3; r[4] = (byte) n.length;
        System.arraycopy(n, 0, r, 5, n.length);
        // The port is written big-endian, high byte first.
        r[n.length + 5] = (byte) (echo.getLocalPort() >> 8);
        r[n.length + 6] = (byte) echo.getLocalPort();
        return r;
    }

    private static byte[] readN(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    @Test
    public void relaysAConnectByIpv4() throws Exception {
        int p = echo.getLocalPort();
        byte[] reply = new byte[10];
        try (Socket c = socks(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (p >> 8), (byte) p}, reply)) {
            assertArrayEquals(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0}, reply);
            c.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            assertEquals("ping", new String(readN(c.getInputStream(), 4), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void relaysAConnectByDomainWithTheClientHelloFirstAndNoDecoy() throws Exception {
        byte[] reply = new byte[10];
        try (Socket c = socks(connectByName("localhost"), reply)) {
            assertEquals(0, reply[1]);
            byte[] hello = new byte[120];
            // The header is a TLS record: type 22, version 3.1, length 0x0073 = 115, then
            // handshake type 1. So 5 + 115 = 120 bytes, and they must come back unchanged with
            // nothing added.
            hello[0] = 22; hello[1] = 3; hello[2] = 1; hello[3] = 0; hello[4] = 115; hello[5] = 1;
            c.getOutputStream().write(hello);
            assertArrayEquals(hello, readN(c.getInputStream(), 120));
        }
    }

    @Test
    public void givesTheClientEofWhenTheFarEndAnswersAndCloses() throws Exception {
        // This server answers once: it echoes one byte, then try-with-resources closes both
        // sockets.
        ServerSocket far = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket f = far; Socket s = f.accept()) {
                s.getOutputStream().write(s.getInputStream().read());
            } catch (Exception ignored) {
            }
        }).start();
        int p = far.getLocalPort();
        try (Socket c = socks(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (p >> 8), (byte) p}, new byte[10])) {
            c.getOutputStream().write(7);
            assertEquals(7, c.getInputStream().read());
            // The far end's close must reach the client as end of stream (-1), not a hang.
            assertEquals(-1, c.getInputStream().read());
        }
    }

    @Test
    public void answersANonConnectRequestWithTheFailureReply() throws Exception {
        int p = echo.getLocalPort();
        byte[] reply = new byte[10];
        // Command 2 is not CONNECT, so the reply code must be nonzero and the hop must then close
        // the connection.
        try (Socket c = socks(new byte[] {5, 2, 0, 1, 127, 0, 0, 1, (byte) (p >> 8), (byte) p}, reply)) {
            assertEquals(5, reply[0]);
            assertNotEquals(0, reply[1]);
            assertEquals(-1, c.getInputStream().read());
        }
    }

    @Test
    public void parseRequestReadsEachAddressType() {
        // Octets are read unsigned ((byte) 200 gives 200), and port bytes 1, 187 give 1 * 256 +
        // 187 = 443.
        HopRequest.Connect v4 = (HopRequest.Connect) Socks5.parseRequest(
                new byte[] {5, 1, 0, 1, 127, 0, (byte) 200, 1, 1, (byte) 187});
        assertEquals("127.0.200.1", v4.host);
        assertEquals(443, v4.port);
        assertTrue(!v4.domainName);
        HopRequest.Connect name = (HopRequest.Connect) Socks5.parseRequest(connectByName("example.com"));
        assertEquals("example.com", name.host);
        assertTrue(name.domainName);
        byte[] v6 = new byte[22];
        // 22 bytes: a 4-byte header, a 16-byte address (0x2001, zeros, last byte 1) and port
        // 0x1f90 = 8080. The expected text does not compress the zero groups.
        v6[0] = 5; v6[1] = 1; v6[3] = 4; v6[4] = 0x20; v6[5] = 0x01; v6[19] = 1; v6[20] = 0x1f; v6[21] = (byte) 0x90;
        HopRequest.Connect six = (HopRequest.Connect) Socks5.parseRequest(v6);
        assertEquals("2001:0:0:0:0:0:0:1", six.host);
        assertEquals(8080, six.port);
    }

    @Test
    public void parseRequestRefusesMalformedAndNonConnectRequests() {
        byte[][] bad = {
            {5, 1, 0, 1, 127, 0},                      // shorter than any request
            {4, 1, 0, 1, 127, 0, 0, 1, 0, 80},         // not SOCKS5
            {5, 3, 0, 1, 127, 0, 0, 1, 0, 80},         // UDP ASSOCIATE
            {5, 1, 0, 1, 127, 0, 0, 1, 0},             // IPv4 cut short
            {5, 1, 0, 3, 9, 'h', 'o', 's', 't', 0, 80}, // name cut short
            {5, 1, 0, 5, 127, 0, 0, 1, 0, 80},         // unknown address type
        };
        // Each case must come back as HopRequest.Bad rather than throwing; the array text names
        // the case that fails.
        for (byte[] b : bad) assertTrue(Arrays.toString(b), Socks5.parseRequest(b) instanceof HopRequest.Bad);
    }
}
