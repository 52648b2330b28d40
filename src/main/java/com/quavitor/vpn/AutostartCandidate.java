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
    public AutostartCandidate(String packageName, String activityName, String screen, List<String> vendors) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.vendors = vendors;
        this.screen = screen;
    }
}
