// The start: does the Tauri host's part under Robolectric (test scope; not part of the app).
package com.quavitor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

/**
 * mvn -q test -Dtest=Start -Dinvokes=stubs/invokes.txt [-Dtile=true] [-Ddeeplink=URL] [-Devents=true] [-Dlog=true]
 *
 * Launches MainActivity, loads VpnPlugin, points the prefs at the API and Xray stand-ins, then runs
 * the lines of the invokes file in order: "command {json args}" prints "command -> resolve {...}"
 * or "command -> reject message"; "!event" lines send what the system, the user or the host would
 * (see event()). What the page got, ran or loaded is printed after the line ("    > page ...").
 * -Devents=true also prints the service events (QuavitorVpnService.eventBuffer) each line caused,
 * the activities it started and the requests the API stand-in received ("    > ...").
 * Started services are driven through Robolectric's ServiceController, one instance per class.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the VPN consent dialog shows as under Robolectric. */
    static final Intent CONSENT_DIALOG = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    public static ActivityController<MainActivity> controller;
    public static MainActivity activity;
    public static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** null: consent already granted; "allow"/"deny": the dialog's answer. */
    public static String consent;
    static QuavitorTileService tile;
    static int startId;
    static String lastEvent;
    /** What the page received since the last line ("page gets: ..."). */
    static final List<String> page = new ArrayList<>();
    /** The last !js kind: what !press answers. */
    static String showing;
    /** The last JS dialog's result. */
    static JsPromptResult jsResult;
    /** The file chooser's intent, whose result !press sends. */
    static Intent chooser;
    /** The web view's last script and page, as printed. */
    static String lastScript, lastUrl;
    static int requestsPrinted;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        ApiStandIn api = ApiStandIn.start(System.getProperty("token", "run-token"),
                new File(System.getProperty("config", "stubs/connect-config.json")));
        try {
            launch(Boolean.getBoolean("tile"), System.getProperty("deeplink"), api.baseUrl());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("invokes", "stubs/invokes.txt")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+", 2);
                if (line.startsWith("!")) {
                    event(parts[0].substring(1), parts.length > 1 ? parts[1] : "");
                    System.out.println(line + " -> done");
                } else {
                    System.out.println(parts[0] + " -> " + call(parts[0], parts.length > 1 ? parts[1] : "{}"));
                }
                step(); // hands out the services the line started
                printPage();
                if (Boolean.getBoolean("events")) {
                    printEvents();
                    printSent(api);
                }
            }
        } finally {
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) c.destroy();
            api.stop();
        }
    }

    /** Writes the stand-in settings, launches MainActivity (tile extra / deep link) and loads VpnPlugin. */
    public static void launch(boolean tileExtra, String deepLink, String apiBase) throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent already granted (Robolectric's default asks)
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("quavitor_vpn_prefs", Context.MODE_PRIVATE).edit()
                .putString("api_base", apiBase)
                .putString("xray_path", new File("stubs/xray/xray").getAbsolutePath())
                .commit();
        Intent intent = deepLink != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)) : new Intent(Intent.ACTION_MAIN);
        if (tileExtra) intent.putExtra("quavitor_tile_connect", true);
        // Robolectric's default network has no capabilities: give it one connected Wi-Fi with internet.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        shadowOf(cm).setDefaultNetworkActive(true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        activity.pluginManager.load(VpnPlugin.class);
        lastScript = shadowOf(activity.webView).getLastEvaluatedJavascript();
        lastUrl = shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Runs one command and waits (pumping the main looper) for its reply. */
    public static String call(String command, String json) {
        AtomicReference<String> reply = new AtomicReference<>();
        activity.pluginManager.runCommand(command, json,
                (data, error) -> reply.compareAndSet(null, error != null ? "reject " + error : "resolve " + data));
        long deadline = System.currentTimeMillis() + Long.getLong("timeout", 30000L);
        while (reply.get() == null && System.currentTimeMillis() < deadline) step();
        return reply.get() == null ? "no reply" : reply.get().replace('\n', ' ');
    }

    /**
     * What the system would send: consent answer, tile click, boot, watchdog alarm/job, a killed
     * Xray, installed apps, traffic counters, install permission, time; what the user does (!press)
     * and the host does (!js, !insets, !load, !eval, !save).
     */
    public static void event(String name, String arg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] args = arg.split("\\s+", 2);
        switch (name) {
            case "consent":
                consent = arg;
                ShadowVpnService.setPrepareResult(CONSENT_DIALOG);
                break;
            case "tile":
                if (tile == null) tile = Robolectric.buildService(QuavitorTileService.class).create().get();
                tile.onClick();
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "alarm":
                app.sendBroadcast(new Intent("com.quavitor.vpn.WATCHDOG_TICK"));
                break;
            case "job":
                Robolectric.buildService(VpnWatchdogJobService.class).create().get().onStartJob(null);
                break;
            case "kill-xray": // what the system's low-memory killer would do to the Xray process
                QuavitorVpnService svc = QuavitorVpnService.instance;
                if (svc != null && svc.xrayProcess != null) svc.xrayProcess.destroyForcibly();
                break;
            case "install": // PACKAGE LABEL: an app with a launcher activity
                install(args[0], args[1]);
                break;
            case "traffic": // RX TX: this app's uid byte counters
                ShadowUidTraffic.uidBytes.put(Process.myUid(), new long[] {Long.parseLong(args[0]), Long.parseLong(args[1])});
                break;
            case "allow-installs":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "js": // alert|confirm|prompt|location|file TEXT: the page asks, through the chrome client
                js(args[0], args.length > 1 ? args[1] : "");
                break;
            case "press": // ok|cancel [ANSWER]: the user answers what the last !js shows
                press(args[0].equals("ok"), args.length > 1 ? args[1] : "");
                break;
            case "insets": // TOP RIGHT BOTTOM LEFT (px): the system bars' insets reach the web view
                int[] px = Arrays.stream(arg.split("\\s+")).mapToInt(Integer::parseInt).toArray();
                ViewCompat.dispatchApplyWindowInsets(activity.webView, new WindowInsetsCompat.Builder()
                        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(px[3], px[0], px[1], px[2])).build());
                break;
            case "load": // URL
                activity.webView.loadUrlMainThread(arg);
                break;
            case "eval": // ID SCRIPT
                activity.webView.evalScript(Integer.parseInt(args[0]), args[1]);
                break;
            case "save": // the activity goes to the background (and comes back)
                Bundle out = new Bundle();
                controller.pause().stop().saveInstanceState(out).restart().resume();
                Bundle providers = out.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
                page.add("saved: " + String.join(", ", new TreeSet<>(providers.keySet())));
                break;
            case "sleep":
                pump(Long.parseLong(arg));
                return;
            default:
                throw new IllegalArgumentException("unknown event !" + name);
        }
        step();
    }

    /** Installs a package with one launcher activity labelled label. */
    static void install(String pkg, String label) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The page calls alert/confirm/prompt(text), asks for geolocation (text: origin) or a file (text: type). */
    static void js(String kind, String text) {
        showing = kind;
        RustWebChromeClient client = activity.chromeClient;
        RustWebView view = activity.webView;
        JsPromptResult result = new JsPromptResult(r -> {
            String answer = ((JsPromptResult) r).getStringResult();
            page.add("page gets: " + (answer != null ? answer : r.getResult()));
        });
        switch (kind) {
            case "alert":
                client.onJsAlert(view, view.getUrl(), text, result);
                break;
            case "confirm":
                client.onJsConfirm(view, view.getUrl(), text, result);
                break;
            case "prompt":
                client.onJsPrompt(view, view.getUrl(), text, "", result);
                break;
            case "location":
                client.onGeolocationPermissionsShowPrompt(text,
                        (origin, allow, retain) -> page.add("page gets: " + (allow ? "granted" : "denied")));
                break;
            case "file":
                client.onShowFileChooser(view, uris -> page.add("page gets: " + Arrays.toString(uris)), new FileChooser(text));
                break;
            default:
                throw new IllegalArgumentException("unknown !js " + kind);
        }
        jsResult = result;
    }

    /** The user answers what the last !js shows: its dialog, the permission request or the file chooser. */
    static void press(boolean ok, String answer) {
        switch (showing) {
            case "location": // the permission controller's answer, as the system delivers it
                String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[asked.length];
                Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "file":
                shadowOf(activity).receiveResult(chooser, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        ok ? new Intent().setData(Uri.parse(answer)) : null);
                break;
            default:
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (ok && showing.equals("prompt")) ((EditText) shadowOf(dialog).getView()).setText(answer);
                if (!ok && showing.equals("alert")) dialog.cancel(); // an alert has only OK: back cancels it
                else dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                step(); // the dialog's handler calls the listener
                // Robolectric's JsResult shadow records a cancel instead of handing it to the receiver.
                if (shadowOf(jsResult).wasCancelled()) page.add("page gets: false");
        }
    }

    /** The web view's file chooser parameters: one accepted type, the content picker's intent. */
    static class FileChooser extends WebChromeClient.FileChooserParams {
        final String type;

        FileChooser(String type) {
            this.type = type;
        }

        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] {type};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return chooser = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        }
    }

    /** Prints what the page got, ran (the web view's last script) and loaded since the last line. */
    static void printPage() {
        ShadowWebView web = shadowOf(activity.webView);
        // The web view keeps only the last script and page: a new one is a new String.
        if (web.getLastEvaluatedJavascript() != lastScript) page.add("page runs: " + (lastScript = web.getLastEvaluatedJavascript()));
        if (web.getLastLoadedUrl() != lastUrl) page.add("page loads: " + (lastUrl = web.getLastLoadedUrl()));
        for (String s : page) System.out.println("    > " + s);
        page.clear();
    }

    /** Prints the activities started and the requests the API stand-in received since the last call. */
    static void printSent(ApiStandIn api) {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("    > activity " + started.toInsecureString());
        }
        synchronized (api.requests) {
            while (requestsPrinted < api.requests.size()) System.out.println("    > " + api.requests.get(requestsPrinted++));
        }
    }

    /** Prints the service events logged since the last call. */
    static void printEvents() {
        ArrayList<String> events;
        synchronized (QuavitorVpnService.eventBuffer) {
            events = new ArrayList<>(QuavitorVpnService.eventBuffer);
        }
        int from = 0;
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i) == lastEvent) {
                from = i + 1;
                break;
            }
        }
        for (int i = from; i < events.size(); i++) System.out.println("    | " + events.get(i));
        if (!events.isEmpty()) lastEvent = events.get(events.size() - 1);
    }

    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do step(); while (System.currentTimeMillis() < end);
    }

    /** ~10 ms of time on the main looper, then hand out started/stopped services and the consent answer. */
    static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(serviceClass(cls), intent).create();
                services.put(cls, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) services.remove(cls).destroy();
        }
        ShadowActivity.IntentForResult asked = activity == null ? null : shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null && consent != null && CONSENT_DIALOG.filterEquals(asked.intent)) {
            boolean allow = consent.equals("allow");
            if (allow) ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
