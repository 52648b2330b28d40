/*
 * Runs QuavitorVpnService's preflight scan over a ladder of loopback endpoints and checks which
 * rung the service settles on. tlsServer builds real TLS listeners with EC certificates made by
 * keytool. closedPort yields a port with nothing listening, and ladder turns a list of ports into
 * the rungs JSON, all sharing one SNI. The first test also classifies each endpoint directly with
 * TlsRungProbe and looks for the wrong-certificate log line; the second shows penalized rungs
 * being passed over. Every server is collected so that tearDown can close it, which also ends its
 * accept thread.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The preflight scan against TLS servers on 127.0.0.1: one whose certificate names the SNI, one
 * whose certificate names another host, and a closed port. Certificates are made with keytool.
 */
@RunWith(RobolectricTestRunner.class)
public class PreflightTest {
    /**
     * Every rung asks for this SNI; only the server whose certificate names it counts as green.
     */
    static final String SNI = "www.example.test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every listening socket a test opens, all closed in tearDown.
     */
    private final ArrayList<ServerSocket> servers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (ServerSocket s : servers) s.close();
    }

    /** A TLS server whose certificate names certName; it answers any request with a small page. */
    private int tlsServer(String certName) throws Exception {
        File ks = new File(tmp.getRoot(), certName + ".p12");
        // Uses the keytool of the running JDK to make a PKCS12 store holding one EC P-256 key,
        // valid for two days, with the name as both CN and DNS SAN. The tool's output is
        // discarded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
                "-alias", "k", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=" + certName, "-ext", "SAN=dns:" + certName)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit means there is no keystore, so the test fails here instead of later at
        // load.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random select the defaults; only the key managers matter
        // for a server that asks for no client certificate.
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        servers.add(server);
        Thread accept = new Thread(() -> {
            // Serves clients one at a time until the socket is closed. Closing makes accept throw,
            // the catch swallows it, and the loop check then exits.
            while (!server.isClosed()) {
                try (Socket c = server.accept()) {
                    InputStream in = c.getInputStream();
                    // A single read is enough, because the request is never parsed, only consumed
                    // before the fixed reply.
                    in.read(new byte[4096]);
                    OutputStream out = c.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\n"
                            + "x".repeat(100)).getBytes());
                    out.flush();
                } catch (Exception ignored) {
                    // a scan that only shakes hands, or the server closing
                }
            }
        });
        // A daemon thread, so one left blocked in accept cannot keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private static int closedPort() throws Exception {
        // The socket is bound and then closed on return, leaving a port with no listener, so
        // connections to it fail.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static JSONObject ladder(int... ports) throws Exception {
        JSONArray rungs = new JSONArray();
        for (int i = 0; i < ports.length; i++) {
            rungs.put(new JSONObject().put("key", "r" + i).put("entry", "127.0.0.1").put("port", ports[i])
                    .put("sni", SNI).put("aliases", new JSONArray()));
        }
        return new JSONObject().put("rungs", rungs);
    }

    @Test
    public void theScanClassifiesEachEndpointAndStartsOnTheFirstGreenRung() throws Exception {
        int closed = closedPort();
        int other = tlsServer("other.test");
        int good = tlsServer(SNI);
        QuavitorVpnService svc = Robolectric.buildService(QuavitorVpnService.class).create().get();

        // The rungs are r0 closed, r1 with the wrong certificate, and r2 and r3 good. The scan
        // starts on r2, the first green rung, not on r3.
        svc.ladderOnConfig(ladder(closed, other, good, good));

        assertEquals(2, svc.rung);
        // The resolver returns the host unchanged and the socket hook does nothing, so the probe
        // dials loopback as given.
        TlsRungProbe probe = new TlsRungProbe(host -> host, socket -> Unit.INSTANCE);
        ScanVerdict refused = probe.scanEndpoint(svc.scanEndpoint(0));
        // A refused connect may surface as either verdict, so both are accepted.
        assertTrue(refused instanceof ScanVerdict.Reset || refused instanceof ScanVerdict.Timeout);
        assertSame(ScanVerdict.Realcert.INSTANCE, probe.scanEndpoint(svc.scanEndpoint(1)));
        assertTrue(probe.scanEndpoint(svc.scanEndpoint(2)) instanceof ScanVerdict.Ok);
        // The buffer is copied first so the stream reads a fixed list. The line names the endpoint
        // as host:port@SNI, with the certificate's name after the arrow.
        assertTrue(new ArrayList<>(QuavitorVpnService.eventBuffer).stream().anyMatch(l -> l.contains(
                "Preflight: чужие сертификаты: 127.0.0.1:" + other + "@" + SNI + " → other.test")));
    }

    @Test
    public void aPenalizedGreenRungIsPassedOverWhileAnotherIsGreen() throws Exception {
        int good = tlsServer(SNI);
        QuavitorVpnService svc = Robolectric.buildService(QuavitorVpnService.class).create().get();
        // 600000 ms is ten minutes. The penalty is set before the ladder so the scan already sees
        // rung 0 penalized.
        svc.penalizeRung(0, 600000L);

        svc.ladderOnConfig(ladder(good, good));
        // Both rungs are green, so the one without a penalty wins.
        assertEquals(1, svc.rung);

        svc.penalizeRung(1, 600000L);
        svc.ladderOnConfig(ladder(good, good));
        // With both rungs penalized, the choice settles on rung 0 again.
        assertEquals(0, svc.rung);
    }
}
