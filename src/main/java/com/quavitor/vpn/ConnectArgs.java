/*
 * Works as a plain property holder: each field has one getter and one setter, and neither does any
 * validation, so any value, including null, can be stored. Every field except port and viaRu
 * starts as null. For host and uuid, a null value surfaces only when it is read through its
 * getter.
 */
package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

/**
 * Arguments of the plugin's connect invoke call, deserialized by Tauri.
 * getHost()/getUuid() throw if the value was never set.
 */
@InvokeArg
public final class ConnectArgs {
    private String authToken;
    private String configRev;
    private String configSource;
    private String connectConfig;
    private String deviceUid;
    private String domain;
    /**
     * This field is public as well as settable, so it can be assigned directly. A null here goes
     * unnoticed until getHost is called.
     */
    public String host;
    private String name;
    /**
     * Defaults to 443 when the caller never sets a port. setPort accepts any int, including zero
     * or negative values.
     */
    private int port = 443;
    public String uuid;
    /**
     * Defaults to false when it is not set.
     */
    private boolean viaRu;

    public final String getAuthToken() {
        return this.authToken;
    }

    public final String getConfigRev() {
        return this.configRev;
    }

    public final String getConfigSource() {
        return this.configSource;
    }

    public final String getConnectConfig() {
        return this.connectConfig;
    }

    public final String getDeviceUid() {
        return this.deviceUid;
    }

    public final String getDomain() {
        return this.domain;
    }

    public final String getHost() {
        String str = this.host;
        if (str != null) {
            return str;
        }
        // The call above always throws, naming the field, so the throw null after it is never
        // reached.
        Intrinsics.throwUninitializedPropertyAccessException("host");
        throw null;
    }

    public final String getName() {
        return this.name;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getUuid() {
        String str = this.uuid;
        if (str != null) {
            return str;
        }
        // Works the same way as getHost: a null uuid throws rather than being returned.
        Intrinsics.throwUninitializedPropertyAccessException("uuid");
        throw null;
    }

    public final boolean getViaRu() {
        return this.viaRu;
    }

    public final void setAuthToken(String str) {
        this.authToken = str;
    }

    public final void setConfigRev(String str) {
        this.configRev = str;
    }

    public final void setConfigSource(String str) {
        this.configSource = str;
    }

    public final void setConnectConfig(String str) {
        this.connectConfig = str;
    }

    public final void setDeviceUid(String str) {
        this.deviceUid = str;
    }

    public final void setDomain(String str) {
        this.domain = str;
    }

    public final void setHost(String str) {
        this.host = str;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setPort(int i) {
        this.port = i;
    }

    public final void setUuid(String str) {
        this.uuid = str;
    }

    public final void setViaRu(boolean z) {
        this.viaRu = z;
    }
}
