package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

/**
 * Argument bound from an invoke call. A negative rung clears the manual choice.
 */
@InvokeArg
public final class ManualRungArgs {
    private int rung;

    public final int getRung() {
        return this.rung;
    }

    public final void setRung(int rung) {
        this.rung = rung;
    }
}
