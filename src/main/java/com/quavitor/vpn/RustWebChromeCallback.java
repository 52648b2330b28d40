package com.quavitor.vpn;

import android.view.View;

import insets.InsetsListener;
import insets.ViewInsets;
import insets.WindowInsetsState;

import java.util.Map;
import java.util.Set;

import result.LaunchResult;
import result.ResultCallback;

public final class RustWebChromeCallback implements ResultCallback, InsetsListener {
    public final int taskType;
    public final Object owner;

    public RustWebChromeCallback(int i, Object obj) {
        this.taskType = i;
        this.owner = obj;
    }

    @Override // insets.InsetsListener
    public WindowInsetsState onApplyInsets(WindowInsetsState windowInsets, View view) {
        MainActivity mainActivity = (MainActivity) this.owner;
        mainActivity.applyInsets(windowInsets, view);
        return ViewInsets.applyWindowInsets(windowInsets, view);
    }

    @Override // result.ResultCallback
    public void onResult(Object obj) {
        RustWebChromeClient client = (RustWebChromeClient) this.owner;
        switch (this.taskType) {
            case 0:
                // granted only when every requested permission was granted
                Map map = (Map) obj;
                if (client.permissionListener != null) {
                    boolean z2 = true;
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            z2 = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = client.permissionListener;
                    permissionListener.onPermissionResult(z2);
                    return;
                }
                return;
            default:
                LaunchResult launchResult = (LaunchResult) obj;
                RustWebChromeClient.ActivityResultListener activityResultListener = client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(launchResult);
                    return;
                }
                return;
        }
    }
}
