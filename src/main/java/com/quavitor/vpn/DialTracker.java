package com.quavitor.vpn;

import java.util.ArrayDeque;

/**
 * Dials to the entry node as Xray reports them. A dial still without a handshake STALL_MS after it
 * began counts as stalled. Fed by the Xray output thread, drained by the supervisor.
 */
public final class DialTracker {
    public static final long STALL_MS = 8000L;

    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private int dials;
    private int stalls;

    /** A new connection to the entry node began at atElapsedMs. */
    public synchronized void dial(long atElapsedMs) {
        dials++;
        pending.addLast(atElapsedMs);
    }

    /** The oldest pending dial completed its handshake. */
    public synchronized void handshake() {
        pending.pollFirst();
    }

    /** The counts since the previous drain; starts a new window. */
    public synchronized DialWindow drain(long nowElapsedMs) {
        while (!pending.isEmpty() && nowElapsedMs - pending.peekFirst() >= STALL_MS) {
            pending.pollFirst();
            stalls++;
        }
        DialWindow window = new DialWindow(dials, stalls);
        dials = 0;
        stalls = 0;
        return window;
    }

    /** Drops all evidence (on wake). */
    public synchronized void reset() {
        pending.clear();
        dials = 0;
        stalls = 0;
    }
}
