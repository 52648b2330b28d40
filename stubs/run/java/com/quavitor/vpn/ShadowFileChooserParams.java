package com.quavitor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the web view provider's file chooser result (test scope): the real
 * FileChooserParams.parseResult asks the WebView provider, which Robolectric lacks; this one
 * reads the picked file's URI from the result as the provider does. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return picked == null ? null : new Uri[] {picked};
    }
}
