package com.quavitor.vpn;

public final class WebViewLoadTask implements Runnable {
    public final int taskType;
    public final RustWebView view;
    public final String content;

    @Override
    public final void run() {
        int i10 = this.taskType;
        String str = this.content;
        RustWebView rustWebView = this.view;
        switch (i10) {
            case 0:
                rustWebView.loadData(str, "text/html", null);
                break;
            default:
                rustWebView.loadUrl(str);
                break;
        }
    }

    public WebViewLoadTask(int i10, RustWebView rustWebView, String str) {
        this.taskType = i10;
        this.view = rustWebView;
        this.content = str;
    }
}
