package com.quavitor.vpn;

/**
 * Kind of a channel switch note. SwitchNote.message and VpnPlugin.getState need a branch for
 * each constant.
 */
public enum SwitchNoteKind {
    DEGRADED,
    STALLED,
    SILENT,
    RETURNED,
    DNS
}
