/*
 * Thin static bridge to the native tunnel library. ensureLoaded loads it once per process, and
 * startService and stopService pass straight through to the native start and stop calls. getStats
 * reads counters and turns every failure into null.
 */
package com.quavitor.vpn;

import android.util.Log;

/**
 * JNI-обёртка над hev-socks5-tunnel (tun2socks):
 * TProxyStartService(configPath, fd), TProxyStopService(), TProxyGetStats().
 */
public final class Tun2Socks {
    /**
     * Set once TProxyGetStats is found missing; after that, getStats returns null without calling
     * native code again.
     */
    public static volatile boolean unavailable;

    public static boolean loaded;

    public static final boolean ensureLoaded() {
        if (loaded) {
            return true;
        }
        try {
            System.loadLibrary("hev-socks5-tunnel");
            loaded = true;
            Log.i("Tun2Socks", "libhev-socks5-tunnel.so loaded OK");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("Tun2Socks", "Failed to load libhev-socks5-tunnel.so", e);
            return false;
        }
    }

    /**
     * Calls native code directly without ensureLoaded, so the library must already be loaded or
     * the JVM throws UnsatisfiedLinkError.
     */
    public static final void startService(int fd, String configPath) {
        Log.i("Tun2Socks", "TProxyStartService configPath=" + configPath + " fd=" + fd);
        TProxyStartService(configPath, fd);
    }

    /** Статистика туннеля или null, если она недоступна в этой сборке. */
    public static long[] getStats() {
        if (!unavailable && ensureLoaded()) {
            try {
                return TProxyGetStats();
            } catch (UnsatisfiedLinkError e) {
                unavailable = true;
                Log.w("Tun2Socks", "TProxyGetStats is not available in this build", e);
                return null;
            } catch (Throwable e) {
                Log.w("Tun2Socks", "TProxyGetStats failed: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static final void stopService() {
        Log.i("Tun2Socks", "TProxyStopService");
        TProxyStopService();
    }

    private static final native long[] TProxyGetStats();

    private static final native void TProxyStartService(String configPath, int fd);

    private static final native void TProxyStopService();
}
