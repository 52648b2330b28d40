package com.quavitor.vpn;

import java.util.List;

/** One autostart candidate package. */
final class AutostartCandidate {
    public final String packageName;
    public final String label;
    public final List entries;
    public final String detail;

    /**
     * Note the order: the third argument is the detail, the fourth the entries list.
     */
    public AutostartCandidate(String str, String str2, String str3, List list) {
        this.packageName = str;
        this.label = str2;
        this.entries = list;
        this.detail = str3;
    }
}
