package com.quavitor.vpn;

/** New connections to the entry node in one supervisor window, and those that hung without a handshake. */
public final class DialWindow {
    public final int dials;
    public final int stalls;

    public DialWindow(int dials, int stalls) {
        this.dials = dials;
        this.stalls = stalls;
    }
}
