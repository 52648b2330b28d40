package com.quavitor.vpn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * The app's activity. Keeps a tile-connect request and an incoming deep link for the web side,
 * which polls them once (getPendingTileConnect / getPendingDeepLink), and passes the window insets
 * to the web view as CSS variables.
 */
public final class MainActivity extends TauriActivity {
    /** Set by a launch from the quick settings tile (extra quavitor_tile_connect). */
    public static volatile boolean tileConnectRequested;
    /** The data URI of the last VIEW intent, until the web side takes it. */
    public static volatile String pendingDeepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        takeIntent(getIntent());
        ViewCompat.setOnApplyWindowInsetsListener(webView, new RustWebChromeCallback(2, this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        takeIntent(intent);
    }

    private static void takeIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("quavitor_tile_connect", false)) {
            tileConnectRequested = true;
        }
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            pendingDeepLink = data.toString();
        }
    }

    /** Exposes the system bar insets (in CSS pixels) as --safe-area-inset-* on the page. */
    public final void applyInsets(WindowInsetsCompat windowInsets, View view) {
        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        float density = view.getResources().getDisplayMetrics().density;
        String js = "(function(s){"
                + "s.setProperty('--safe-area-inset-top','" + Math.round(bars.top / density) + "px');"
                + "s.setProperty('--safe-area-inset-right','" + Math.round(bars.right / density) + "px');"
                + "s.setProperty('--safe-area-inset-bottom','" + Math.round(bars.bottom / density) + "px');"
                + "s.setProperty('--safe-area-inset-left','" + Math.round(bars.left / density) + "px');"
                + "})(document.documentElement.style)";
        webView.post(new WebViewScriptTask(webView, js, 0));
    }
}
