// Stand-in for the Tauri host (the activity base class its build generates into the app package).
package com.quavitor.vpn;

import android.app.Activity;
import android.os.Bundle;
import androidx.savedstate.SavedStateRegistry;
import c0.StateRestarter;

/** Shows the host's web view with its chrome client and saves state through the registry. */
public abstract class WryActivity extends Activity {
    public final SavedStateRegistry savedStateRegistry = new SavedStateRegistry();
    public RustWebView webView;
    public RustWebChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StateRestarter(savedStateRegistry);
        savedStateRegistry.registerSavedStateProvider("androidx:appcompat", new StateRestarter(this));
        webView = new RustWebView(this);
        chromeClient = new RustWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        setContentView(webView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedStateRegistry.performSave(outState);
    }

    /** AppCompatActivity's delegate in the real host; this plain activity is its own. */
    public Activity getDelegate() {
        return this;
    }
}
