package com.quavitor.vpn;

import android.net.TrafficStats;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Stand-in for the kernel's per-uid byte counters (test scope): TrafficStats.getUidRxBytes/TxBytes
 * answer what uidBytes holds for the uid (Robolectric's own shadow has no setter for them and
 * answers UNSUPPORTED). Registered in src/test/resources/robolectric.properties; the start's
 * !traffic line sets them.
 */
@Implements(TrafficStats.class)
public class ShadowUidTraffic extends ShadowTrafficStats {
    /** uid -> {rx bytes, tx bytes}. */
    public static final Map<Integer, long[]> uidBytes = new HashMap<>();

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
    }

    @Resetter
    public static void reset() {
        restoreDefaults();
        uidBytes.clear();
    }
}
