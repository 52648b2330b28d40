package com.quavitor.vpn;

/**
 * Probes one scan endpoint and returns its verdict.
 */
public interface RungProbe {
    ScanVerdict scanEndpoint(ScanEndpoint endpoint);
}
