package com.quavitor.vpn;

import android.util.Log;
import android.webkit.WebView;

public final class WebViewScriptTask implements Runnable {
    public final int taskType;
    public final WebView webView;
    public final String content;

    @Override
    public final void run() {
        int i10 = this.taskType;
        String str = this.content;
        WebView webView = this.webView;
        switch (i10) {
            case 0:
                try {
                    webView.evaluateJavascript(str, null);
                    return;
                } catch (Exception e10) {
                    Log.w("MainActivity", "Failed to inject window insets: " + e10);
                    return;
                }
            default:
                webView.loadUrl(str);
                return;
        }
    }

    public WebViewScriptTask(WebView webView, String str, int i10) {
        this.taskType = i10;
        this.webView = webView;
        this.content = str;
    }
}
