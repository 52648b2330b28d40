package com.quavitor.vpn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the observations the native core is fed. Each one is externally tagged, {name: payload},
 * the same tagging CoreDecision.Companion.parse reads for the strategy.
 */
public final class CoreObservations {
    private CoreObservations() {}

    /** {name: payload}. */
    public static JSONObject wrapNamed(String name, JSONObject payload) {
        return object(name, payload);
    }

    /** Counts and durations are never negative for the core: below zero reads as 0. */
    public static long nonNegative(long v) {
        return Math.max(v, 0L);
    }

    /** User traffic seen on the TUN this tick, or null when none moved. */
    public static JSONObject userTrafficResult(long rxDelta, long otherDelta) {
        if (rxDelta <= 0L && otherDelta <= 0L) return null;
        return wrapNamed("UserTraffic", object("rx_bytes", nonNegative(rxDelta), "other_bytes", nonNegative(otherDelta)));
    }

    /** Xray saw a rung's certificate (a TLS name mismatch on that rung). */
    public static JSONObject rungSeenResult(int rung) {
        return wrapNamed("RungSeen", object("rung", rung));
    }

    /** The uplink answered, after ms. */
    public static JSONObject reachableResult(long ms) {
        return wrapNamed("Reachable", object("ms", nonNegative(ms)));
    }

    /** target did not answer within ms. */
    public static JSONObject timeoutResult(String target, long ms) {
        return wrapNamed("Timeout", object("target", target, "ms", nonNegative(ms)));
    }

    /** A volume probe moved bytes (good) or stalled, in durationMs. */
    public static JSONObject volumeProbeResult(boolean good, long bytes, long durationMs) {
        return wrapNamed("VolumeProbe", object("good", good, "bytes", nonNegative(bytes), "ms", nonNegative(durationMs)));
    }

    /** {k1: v1, k2: v2, ...}; keys are non-null and values finite, so put never throws here. */
    static JSONObject object(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
