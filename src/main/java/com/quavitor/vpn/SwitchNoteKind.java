/*
 * Five switch reasons; SwitchNote.message maps them by declaration order.
 */
package com.quavitor.vpn;

public enum SwitchNoteKind {
    DEGRADED,
    STALLED,
    SILENT,
    RETURNED,
    DNS
}
