/*
 * Loads content into a RustWebView when run. Type 0 loads content as a text/html string with a
 * null encoding, and any other type loads content as a URL.
 */
package com.quavitor.vpn;

public final class WebViewLoadTask implements Runnable {
    public final int taskType;
    public final RustWebView view;
    public final String content;

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                this.view.loadData(this.content, "text/html", null);
                break;
            default:
                this.view.loadUrl(this.content);
                break;
        }
    }

    public WebViewLoadTask(int taskType, RustWebView view, String content) {
        this.taskType = taskType;
        this.view = view;
        this.content = content;
    }
}
