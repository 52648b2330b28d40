/*
 * Drives MainActivity and its bridge to VpnPlugin through Start, whose call returns the plugin's
 * outcome as text: "resolve <json>" or "reject <message>". Tests therefore compare strings. Each
 * Start-based test launches before calling or sending events. clear resets Start.consent so one
 * test's consent answer does not carry into the next. The last two tests build MainActivity
 * directly with Robolectric and inspect its saved state and its prompt dialog.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.widget.EditText;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity and the host joined to VpnPlugin: launch extras, args, consent, insets, saved state. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @After
    public void clear() {
        Start.consent = null;
    }

    @Test
    public void tileLaunchIsReportedOnce() throws Exception {
        // The first true argument marks a tile launch. The first query reports it and consumes it,
        // so the second reports false.
        Start.launch(true, null, "");
        assertEquals("resolve {\"pending\":true}", Start.call("getPendingTileConnect", "{}"));
        assertEquals("resolve {\"pending\":false}", Start.call("getPendingTileConnect", "{}"));
    }

    @Test
    public void deepLinkIsReportedOnceFromLaunchAndNewIntent() throws Exception {
        Start.launch(false, "quavitor://connect?x=1", "");
        // The JSON serializer escapes each slash as \/, hence the expected text; after one read
        // the pending link is null.
        assertEquals("resolve {\"url\":\"quavitor:\\/\\/connect?x=1\"}", Start.call("getPendingDeepLink", "{}"));
        assertEquals("resolve {\"url\":null}", Start.call("getPendingDeepLink", "{}"));

        // A later onNewIntent sets a fresh pending link even after the launch link was consumed.
        Start.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quavitor://import")));
        assertEquals("resolve {\"url\":\"quavitor:\\/\\/import\"}", Start.call("getPendingDeepLink", "{}"));
    }

    @Test
    public void malformedArgsAreRejected() throws Exception {
        Start.launch(false, null, "");
        // "maybe" is not a boolean, so the call rejects with the kill-switch prefix; a string port
        // rejects connect the same way.
        assertTrue(Start.call("setKillSwitch", "{\"enabled\":\"maybe\"}").startsWith("reject Failed to set kill switch:"));
        assertTrue(Start.call("connect", "{\"host\":\"127.0.0.1\",\"port\":\"x\"}").startsWith("reject "));
        // an unknown key is ignored
        assertEquals("resolve null", Start.call("setKillSwitch", "{\"enabled\":false,\"extra\":1}"));
    }

    @Test
    public void deniedConsentReachesTheActivityCallback() throws Exception {
        Start.launch(false, null, "");
        // Denying consent makes connect reject with the consent message and leaves the service
        // neither running nor starting.
        Start.event("consent", "deny");
        assertEquals("reject Нет разрешения на подключение", Start.call("connect", "{\"host\":\"127.0.0.1\",\"uuid\":\"u\"}"));
        assertTrue(Start.call("getState", "{}").startsWith("resolve {\"running\":false,\"starting\":false,"));
    }

    @Test
    public void insetsReachTheWebView() throws Exception {
        Start.launch(false, null, "");
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        // Top 24 and bottom 48 come from the system bars. The main looper is idled so that any
        // work the insets posted runs before the script is read.
        ViewCompat.dispatchApplyWindowInsets(Start.activity.webView, insets);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(Start.activity.webView).getLastEvaluatedJavascript();
        // The insets arrive as CSS custom properties, in px, set by JavaScript evaluated in the
        // WebView.
        assertTrue(js, js.contains("'--safe-area-inset-top','24px'") && js.contains("'--safe-area-inset-bottom','48px'"));
    }

    @Test
    public void savedStateCarriesTheRestarter() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle out = new Bundle();
        c.saveInstanceState(out);
        // The saved-state registry bundle must hold an empty Restarter class list and the
        // appcompat provider's entry.
        Bundle providers = out.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        ArrayList<String> classes = providers.getBundle("androidx.savedstate.Restarter").getStringArrayList("classes_to_restore");
        assertEquals(0, classes.size());
        assertTrue(providers.containsKey("androidx:appcompat"));
    }

    @Test
    public void promptAnswerIsTrimmed() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The callback is a no-op; only the result's flag and string are checked.
        JsPromptResult result = new JsPromptResult(r -> { });
        // Empty default text. The field is then filled with spaces and a tab around the words, and
        // after OK the answer comes back trimmed and confirmed.
        a.chromeClient.onJsPrompt(a.webView, "", "name?", "", result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  hi there \t");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.getResult());
        assertEquals("hi there", result.getStringResult());
    }
}
