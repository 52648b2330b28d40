/*
 * Tauri command argument that holds the package names to exclude; the list starts empty and the
 * setter throws on null, so getPackages never returns null.
 */
package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class SetExcludedAppsArgs {
    private List<String> packages = CollectionsKt.emptyList();

    public final List<String> getPackages() {
        return this.packages;
    }

    public final void setPackages(List<String> packages) {
        Intrinsics.checkNotNullParameter(packages, "<set-?>");
        this.packages = packages;
    }
}
