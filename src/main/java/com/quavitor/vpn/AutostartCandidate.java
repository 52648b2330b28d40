package com.quavitor.vpn;

import java.util.List;

/** One autostart candidate package. */
public final class AutostartCandidate {
    public final String packageName;
    public final String activityName;
    public final List<String> vendors;
    public final String screen;

    /**
     * Note the order: the third argument is the screen hint, the fourth the vendors list.
     */
    public AutostartCandidate(String str, String str2, String str3, List<String> list) {
        this.packageName = str;
        this.activityName = str2;
        this.vendors = list;
        this.screen = str3;
    }
}
