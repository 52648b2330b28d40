/*
 * Tauri command argument for LAN sharing: apply-now, auth and enabled flags plus a port. All four
 * fields are boxed and start null, so a reader can tell a field that was never set from false or 0
 * and must null-check before unboxing.
 */
package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SetLanShareArgs {
    private Boolean applyNow;
    private Boolean authEnabled;
    private Boolean enabled;
    private Integer port;

    public final Boolean getApplyNow() {
        return this.applyNow;
    }

    public final Boolean getAuthEnabled() {
        return this.authEnabled;
    }

    public final Boolean getEnabled() {
        return this.enabled;
    }

    public final Integer getPort() {
        return this.port;
    }

    public final void setApplyNow(Boolean applyNow) {
        this.applyNow = applyNow;
    }

    public final void setAuthEnabled(Boolean authEnabled) {
        this.authEnabled = authEnabled;
    }

    public final void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public final void setPort(Integer port) {
        this.port = port;
    }
}
