package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

/**
 * Arguments of installUpdate. size and sha256 are optional and stay null when omitted.
 */
@InvokeArg
public final class InstallUpdateArgs {
    private String url;
    private String filename;
    private Long size;
    private String sha256;

    public final String getUrl() {
        return this.url;
    }

    public final String getFilename() {
        return this.filename;
    }

    public final Long getSize() {
        return this.size;
    }

    public final String getSha256() {
        return this.sha256;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setFilename(String filename) {
        this.filename = filename;
    }

    public final void setSize(Long size) {
        this.size = size;
    }

    public final void setSha256(String sha256) {
        this.sha256 = sha256;
    }
}
