package com.quavitor.vpn;

public final class BuildConfig {
}
