/*
 * Wraps a native core addressed by a long handle, where 0 means there is no core. create only
 * returns a new handle; nothing here stores it in handle. free, snapshot and step are synchronized
 * on the instance, so free cannot run while another call is using the handle. After free, snapshot
 * and step return null. Native failures are logged and turned into null rather than thrown.
 */
package com.quavitor.vpn;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One native core instance. Data is exchanged as JSON on this boundary
 * (two entry points: step and snapshot).
 */
public final class QuavitorCore {
    public static boolean libraryLoaded;
    public long handle;

    /** A fresh native handle. */
    public static final long create() {
        return nativeNew();
    }

    public final synchronized void free() {
        // The handle is cleared before the native release. A second free, or a failure in
        // nativeFree, then leaves the object with no core rather than releasing the same handle
        // twice.
        long h = this.handle;
        this.handle = 0L;
        if (h == 0L) {
            return;
        }
        try {
            nativeFree(h);
        } catch (Throwable t) {
            Log.w("QuavitorCore", "освобождение ядра не выполнилось: " + t.getMessage());
        }
    }

    /** Full status snapshot, or null without a handle or on an empty result. */
    public final synchronized String snapshot(long atMs) {
        long h = this.handle;
        if (h == 0L) {
            return null;
        }
        String out;
        try {
            out = nativeSnapshot(h, atMs);
        } catch (Throwable t) {
            Log.w("QuavitorCore", "снимок ядра не получен: " + t.getMessage());
            out = null;
        }
        // An empty string from the core counts as no result.
        return out != null && out.length() > 0 ? out : null;
    }

    /** One evaluation. Returns null without a handle or when the core gives no decision. */
    public final synchronized CoreDecision step(long atMs, List<JSONObject> observations) {
        if (this.handle == 0L) {
            return null;
        }
        JSONObject input;
        try {
            // Builds input shaped as {"at_ms": atMs, "observations": [...]}, with the observations
            // in list order.
            JSONObject withTime = new JSONObject().put("at_ms", atMs);
            JSONArray array = new JSONArray();
            for (JSONObject o : observations) {
                array.put(o);
            }
            input = withTime.put("observations", array);
        } catch (JSONException e) {
            // A JSONException here reaches the caller unwrapped. Native failures below become null
            // instead.
            throw sneakyThrow(e);
        }
        String out;
        try {
            out = nativeStep(this.handle, input.toString());
        } catch (Throwable t) {
            Log.w("QuavitorCore", "шаг ядра не выполнился: " + t.getMessage());
            out = null;
        }
        if (out == null || out.length() == 0) {
            return null;
        }
        // A reply that fails to parse is logged and returned as null, the same as no decision.
        CoreDecision decision = null;
        try {
            decision = CoreDecision.Companion.parse(new JSONObject(out));
        } catch (Throwable t) {
            Log.w("QuavitorCore", "решение ядра не разобралось: " + t.getMessage());
        }
        return decision;
    }

    private static final native void nativeFree(long handle);

    private static final native long nativeNew();

    private static final native String nativeSnapshot(long handle, long atMs);

    private static final native String nativeStep(long handle, String inputJson);

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {}
}
