/*
 * Hands the result of a JavaScript evaluation to RustWebView.handleEvalResult, together with the
 * request id and web view it was built with, so each result can be matched to its own request.
 */
package com.quavitor.vpn;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView webView;
    public final int requestId;

    public EvalResultCallback(RustWebView webView, int requestId) {
        this.webView = webView;
        this.requestId = requestId;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        RustWebView.handleEvalResult(this.requestId, this.webView, (String) obj);
    }
}
