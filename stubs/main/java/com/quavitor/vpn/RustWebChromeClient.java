// Stand-in for the Tauri host (its web chrome client).
package com.quavitor.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.activity.result.ActivityResult;

/**
 * JS alert/confirm/prompt as dialogs; file chooser and geolocation prompts go through the activity,
 * whose results come back through the two RustWebChromeCallback objects.
 */
public class RustWebChromeClient extends WebChromeClient {
    public static final int REQUEST_CODE = 0x7a02;

    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;
    public final RustWebChromeCallback permissionCallback = new RustWebChromeCallback(0, this);
    public final RustWebChromeCallback activityCallback = new RustWebChromeCallback(1, this);
    private final Activity activity;

    public RustWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        permissionListener = granted -> callback.invoke(origin, granted, false);
        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        activityResultListener = result -> filePathCallback.onReceiveValue(
                FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activity.startActivityForResult(params.createIntent(), REQUEST_CODE);
        return true;
    }
}
