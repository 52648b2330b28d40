package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import collections.EmptyListHolder;
import support.Checks;

/**
 * Argument bound from an invoke call. It starts as an empty list, and the setter rejects null, so
 * getPackages never returns null.
 */
@InvokeArg
public final class SetExcludedAppsArgs {
    private List<String> packages = EmptyListHolder.EMPTY;

    public final List<String> getPackages() {
        return this.packages;
    }

    public final void setPackages(List<String> packages) {
        Checks.checkParameterNotNull("<set-?>", packages);
        this.packages = packages;
    }
}
