/*
 * Serves two callback roles, and the object stored as owner has to match the role in use. As a
 * window-insets listener the owner must be MainActivity, which gets the insets before default
 * handling. As an activity-result callback the owner must be RustWebChromeClient: task type 0
 * turns a permission-request result map into one granted/denied answer, and any other type passes
 * an ActivityResult to the client's activityResultListener.
 */
package com.quavitor.vpn;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;
import java.util.Set;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class RustWebChromeCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final int taskType;
    public final Object owner;

    public RustWebChromeCallback(int taskType, Object owner) {
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        ((MainActivity) this.owner).applyInsets(windowInsets, view);
        // After the activity has applied the insets, ViewCompat.onApplyWindowInsets still runs the
        // view's default inset handling, and what it returns is passed on.
        return ViewCompat.onApplyWindowInsets(view, windowInsets);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        // This cast happens before either branch, so an owner that is not a RustWebChromeClient
        // fails here for every activity result.
        RustWebChromeClient client = (RustWebChromeClient) this.owner;
        switch (this.taskType) {
            case 0:
                // granted only when every requested permission was granted
                Map map = (Map) obj;
                // If no permission listener is set, the result is dropped and nobody is told.
                if (client.permissionListener != null) {
                    // Any single false value makes the whole answer false. An empty map never
                    // clears the flag, so no answers means granted.
                    boolean allGranted = true;
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            allGranted = false;
                        }
                    }
                    client.permissionListener.onPermissionResult(allGranted);
                    return;
                }
                return;
            default:
                ActivityResult launchResult = (ActivityResult) obj;
                // As with permissions, the result is thrown away if no listener is waiting for it.
                RustWebChromeClient.ActivityResultListener activityResultListener = client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(launchResult);
                    return;
                }
                return;
        }
    }
}
