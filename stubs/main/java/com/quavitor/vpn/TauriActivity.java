// Stand-in for the Tauri host (the activity base class of a Tauri app).
package com.quavitor.vpn;

import android.content.Intent;
import androidx.activity.result.ActivityResult;
import app.tauri.plugin.PluginManager;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the plugin manager and routes activity and permission results to it or the chrome client. */
public abstract class TauriActivity extends WryActivity {
    public final PluginManager pluginManager = new PluginManager(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RustWebChromeClient.REQUEST_CODE) {
            chromeClient.activityCallback.onActivityResult(new ActivityResult(resultCode, data));
            return;
        }
        try {
            pluginManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            granted.put(permissions[i], grantResults[i] == 0);
        }
        chromeClient.permissionCallback.onActivityResult(granted);
    }
}
