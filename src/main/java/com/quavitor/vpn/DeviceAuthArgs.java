package com.quavitor.vpn;

import app.tauri.annotation.InvokeArg;

/**
 * Arguments of syncDeviceAuth. An empty authToken is the logout; an omitted authToken or deviceUid
 * is empty, guestExpiresAt stays null when omitted.
 */
@InvokeArg
public final class DeviceAuthArgs {
    private String authToken = "";
    private String deviceUid = "";
    private Long guestExpiresAt;

    public final String getAuthToken() {
        return this.authToken;
    }

    public final String getDeviceUid() {
        return this.deviceUid;
    }

    public final Long getGuestExpiresAt() {
        return this.guestExpiresAt;
    }

    public final void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public final void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public final void setGuestExpiresAt(Long guestExpiresAt) {
        this.guestExpiresAt = guestExpiresAt;
    }
}
