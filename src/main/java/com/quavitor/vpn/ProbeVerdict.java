package com.quavitor.vpn;

/** Verdict of one channel probe round. */
public enum ProbeVerdict {
    /** The probe passed. */
    OK,
    /** The tunnel channel failed. */
    CHANNEL_FAIL,
    /** Names do not resolve; the channel is not to blame. */
    DNS_ONLY
}
