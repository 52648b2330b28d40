/*
 * Acts on a WebView when run. Type 0 runs content as JavaScript with no result callback and logs a
 * failure instead of throwing, and any other type loads content as a URL.
 */
package com.quavitor.vpn;

import android.util.Log;
import android.webkit.WebView;

public final class WebViewScriptTask implements Runnable {
    public final int taskType;
    public final WebView webView;
    public final String content;

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                try {
                    // The null callback throws the script's result away. The catch keeps a failed
                    // injection from escaping run(), and the log message speaks of window insets.
                    this.webView.evaluateJavascript(this.content, null);
                    return;
                } catch (Exception e) {
                    Log.w("MainActivity", "Failed to inject window insets: " + e);
                    return;
                }
            default:
                // This branch has no catch, so an exception from loadUrl goes out of run().
                this.webView.loadUrl(this.content);
                return;
        }
    }

    public WebViewScriptTask(WebView webView, String content, int taskType) {
        this.taskType = taskType;
        this.webView = webView;
        this.content = content;
    }
}
