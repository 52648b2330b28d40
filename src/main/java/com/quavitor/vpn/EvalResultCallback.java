package com.quavitor.vpn;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView webView;
    public final int requestId;

    public EvalResultCallback(RustWebView rustWebView, int i10) {
        this.webView = rustWebView;
        this.requestId = i10;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        int i10 = this.requestId;
        String str = (String) obj;
        RustWebView.handleEvalResult(i10, this.webView, str);
    }
}
