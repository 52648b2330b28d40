package com.quavitor.vpn;

/**
 * Marker type with no members.
 */
public interface RungProbe {}
