package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

/**
 * Argument bound from an invoke call: the URL to open.
 */
@InvokeArg
public final class OpenBrowserArgs {
    private String url;

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
