// The start: does the Tauri host's part under Robolectric (test scope; not part of the app).
package com.quavitor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/**
 * mvn -q test -Dtest=Start -Dinvokes=stubs/invokes.txt [-Dtile=true] [-Ddeeplink=URL] [-Devents=true] [-Dlog=true]
 *
 * Launches MainActivity, loads VpnPlugin, points the prefs at the API and Xray stand-ins, then runs
 * the lines of the invokes file in order: "command {json args}" prints "command -> resolve {...}"
 * or "command -> reject message"; "!event" lines send what the system would (see event()).
 * -Devents=true also prints the service events (QuavitorVpnService.eventBuffer) each line caused.
 * Started services are driven through Robolectric's ServiceController, one instance per class.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the VPN consent dialog shows as under Robolectric. */
    static final Intent CONSENT_DIALOG = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    public static MainActivity activity;
    public static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** null: consent already granted; "allow"/"deny": the dialog's answer. */
    public static String consent;
    static QuavitorTileService tile;
    static int startId;
    static String lastEvent;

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
                if (Boolean.getBoolean("events")) printEvents();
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
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.pluginManager.load(VpnPlugin.class);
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

    /** What the system would send: consent answer, tile click, boot, watchdog alarm/job, time. */
    public static void event(String name, String arg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
            case "sleep":
                pump(Long.parseLong(arg));
                return;
            default:
                throw new IllegalArgumentException("unknown event !" + name);
        }
        step();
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
