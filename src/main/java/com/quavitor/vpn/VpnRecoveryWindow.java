package com.quavitor.vpn;

/**
 * Состояние окна восстановления VPN.
 */
public final class VpnRecoveryWindow {
    /**
     * armed is set by a user request and cleared by the next call without one. That next call also
     * sets the deadline.
     */
    public boolean armed;
    public long deadlineMs;
    public boolean userRequested;

    /** true, если окно не взведено и его срок уже наступил. */
    public final synchronized boolean shouldRetry(long nowMs, boolean markUserRequested) {
        if (markUserRequested) {
            armed = true;
            userRequested = true;
        } else if (armed) {
            armed = false;
            deadlineMs = nowMs + 30_000L;
        }
        return !armed && nowMs >= deadlineMs;
    }
}
