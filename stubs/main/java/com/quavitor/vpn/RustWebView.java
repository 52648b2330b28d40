// Stand-in for the Tauri host (its web view; the real one hands eval results to Rust).
package com.quavitor.vpn;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

/** The host's web view: scripts and pages are posted to the main thread. */
public class RustWebView extends WebView {
    public RustWebView(Context context) {
        super(context);
    }

    public void evalScript(int id, String script) {
        post(() -> evaluateJavascript(script, new EvalResultCallback(this, id)));
    }

    public void loadHTMLMainThread(String html) {
        post(new WebViewLoadTask(0, this, html));
    }

    public void loadUrlMainThread(String url) {
        post(new WebViewLoadTask(1, this, url));
    }

    /** The real host passes the result to Rust; here it is logged. */
    public static void handleEvalResult(int id, RustWebView view, String result) {
        Log.d("RustWebView", "eval " + id + " -> " + result);
    }
}
