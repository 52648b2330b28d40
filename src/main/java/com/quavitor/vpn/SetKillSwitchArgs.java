/*
 * Tauri command argument that carries one kill-switch flag, which stays false until it is set.
 */
package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SetKillSwitchArgs {
    private boolean enabled;

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
