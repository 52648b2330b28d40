package com.quavitor.vpn;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local SOCKS5 relay on 127.0.0.1. Xray dials the rungs that go through the hop via it; each
 * client is relayed to its CONNECT target over a socket the callbacks protect, so the upstream
 * bypasses the tunnel. The accept loop, the per-client relay and the downstream copy are
 * VpnBackgroundTask types 3, 1 and 4.
 */
public final class LocalHop {

    public interface Callbacks {
        boolean protectSocket(Socket s);
    }

    static final int DECOY_TTL = 3;

    public final Callbacks callbacks;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile ServerSocket serverSocket;

    public LocalHop(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.serverSocket = server;
        this.running.set(true);
        this.executor.execute(new VpnBackgroundTask(3, this, server));
        Log.i("LocalHop", "хоп слушает 127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    public void stop() {
        this.running.set(false);
        ServerSocket server = this.serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        this.executor.shutdownNow();
    }

    /**
     * Writes a decoy TLS ClientHello record to upstream, ahead of the client's first TLS record,
     * so the first ClientHello a middlebox sees on the connection is the decoy. The decoy is a
     * handshake record as long as the client's first chunk (firstChunkLen), with random
     * random/session id, one cipher suite and a padding extension that fills it up. It leaves with
     * a time-to-live too short to reach the far end, restored before the real record; where the
     * socket's time-to-live can't be set, no decoy is sent.
     */
    public static void sendFakeClientHello(Socket upstream, int firstChunkLen) throws IOException {
        // 5 record header + 4 handshake header + 2 version + 32 random + 1+32 session id
        // + 2+2 cipher suites + 1+1 compression + 2 extensions length + 4 padding header.
        int fixed = 88;
        int total = Math.max(firstChunkLen, fixed);
        int padding = total - fixed;
        byte[] out = new byte[total];
        int i = 0;
        out[i++] = 22;
        out[i++] = 3;
        out[i++] = 1;
        out[i++] = (byte) ((total - 5) >> 8);
        out[i++] = (byte) (total - 5);
        out[i++] = 1;
        out[i++] = (byte) ((total - 9) >> 16);
        out[i++] = (byte) ((total - 9) >> 8);
        out[i++] = (byte) (total - 9);
        out[i++] = 3;
        out[i++] = 3;
        byte[] random = new byte[64];
        ThreadLocalRandom.current().nextBytes(random);
        System.arraycopy(random, 0, out, i, 32);
        i += 32;
        out[i++] = 32;
        System.arraycopy(random, 32, out, i, 32);
        i += 32;
        out[i++] = 0;
        out[i++] = 2;
        out[i++] = 0x13;
        out[i++] = 0x01;
        out[i++] = 1;
        out[i++] = 0;
        out[i++] = (byte) ((padding + 4) >> 8);
        out[i++] = (byte) (padding + 4);
        out[i++] = 0;
        out[i++] = 21;
        out[i++] = (byte) (padding >> 8);
        out[i] = (byte) padding;
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(upstream)) {
            if (pfd == null) {
                Log.w("LocalHop", "no decoy: the socket has no descriptor to set its TTL on");
                return;
            }
            FileDescriptor fd = pfd.getFileDescriptor();
            int ttl = Os.getsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TTL);
            Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TTL, DECOY_TTL);
            OutputStream os = upstream.getOutputStream();
            os.write(out);
            os.flush();
            Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TTL, ttl);
        } catch (ErrnoException e) {
            Log.w("LocalHop", "no decoy: the socket's TTL can't be set (" + e + ")");
        }
    }
}
