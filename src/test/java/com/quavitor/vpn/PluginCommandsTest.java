/*
 * Drives the plugin's device-facing commands by name through PluginHarness, then checks both the
 * JSON reply and the activity intent each command started, read back from the Robolectric shadow.
 * The shadow package manager taken in setUp is the shared fixture: install adds launchable apps,
 * resolvable makes a settings intent resolve, and its install-permission flag decides how
 * installUpdate behaves. The update tests serve an APK from a local HTTP server and compute its
 * SHA-256 themselves. The server is kept in a field so that tearDown can stop it after each test.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

/** The plugin's settings, app-list, browser and update commands, run through the Tauri host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginCommandsTest {
    /**
     * Built fresh before each test, so each test gets a new activity with the plugin already
     * loaded.
     */
    private PluginHarness host;
    /**
     * Shadow of that activity's package manager; the installs, resolvable intents and install
     * permission set through it are what the plugin's commands see.
     */
    private ShadowPackageManager pm;
    /**
     * Set only by serveApk and left null by tests that serve nothing, which is why tearDown checks
     * it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new PluginHarness();
        pm = shadowOf(host.activity.getPackageManager());
    }

    @After
    public void tearDown() {
        // Stops with no delay, freeing the ephemeral port before the next test.
        if (server != null) server.stop(0);
    }

    /**
     * Installs pkg with one activity that has a MAIN/LAUNCHER filter and the given label, so it
     * counts as a launchable app.
     */
    private void install(String pkg, String label) {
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

    /**
     * Robolectric resolves no activity intent by default; registering a ResolveInfo from the
     * settings package lets a command that checks resolution pick this intent.
     */
    private void resolvable(Intent intent) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Settings";
        pm.addResolveInfoForIntent(intent, ri);
    }

    /**
     * Pops the next started activity, or returns null when the command started none.
     */
    private Intent started() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void listInstalledAppsSortsByLabelWithIconDataUrls() throws Exception {
        // The labels mix case so the order tests a case-insensitive sort: alpha, beta, Gamma. A
        // plain string sort would put Gamma first, because uppercase sorts before lowercase.
        install("org.example.zeta", "beta");
        install("org.example.alpha", "Gamma");
        install("org.example.mid", "alpha");
        JSONArray apps = host.call("listInstalledApps", "{}").data.getJSONArray("apps");
        assertEquals(3, apps.length());
        assertEquals("alpha", apps.getJSONObject(0).getString("label"));
        // The middle entry is the package labelled beta, which shows that the sort key is the
        // label and not the package name.
        assertEquals("org.example.zeta", apps.getJSONObject(1).getString("packageName"));
        assertEquals("Gamma", apps.getJSONObject(2).getString("label"));
        // Each icon is expected as a PNG data URL, even though no icon was set on these packages.
        assertTrue(apps.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"));
    }

    @Test
    public void notificationStateAndSettingsFollowTheTunnelChannel() throws Exception {
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id has to match the one the plugin checks; LOW importance still counts as
        // enabled.
        nm.createNotificationChannel(new NotificationChannel("quavitor_vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
        assertTrue(host.call("areNotificationsEnabled", "{}").data.getBoolean("enabled"));
        host.call("openNotificationSettings", "{}");
        // While the channel is enabled, the app-level notification screen opens.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());

        // Re-creating the same channel id with IMPORTANCE_NONE blocks it, so the reply reports the
        // channel disabled and sets channelBlocked.
        nm.createNotificationChannel(new NotificationChannel("quavitor_vpn", "VPN", NotificationManager.IMPORTANCE_NONE));
        PluginHarness.Reply blocked = host.call("areNotificationsEnabled", "{}");
        assertFalse(blocked.data.getBoolean("enabled"));
        assertTrue(blocked.data.getBoolean("channelBlocked"));
        // Made resolvable so the command can open the channel's own screen and pass the channel id
        // as an extra.
        resolvable(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS));
        host.call("openNotificationSettings", "{}");
        Intent channelScreen = started();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channelScreen.getAction());
        assertEquals("quavitor_vpn", channelScreen.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void openVpnSettingsStartsTheSystemScreen() throws Exception {
        assertNull(host.call("openVpnSettings", "{}").error);
        assertEquals("android.settings.VPN_SETTINGS", started().getAction());
    }

    @Test
    public void oemAutostartOpensTheVendorScreenOrFallsBackToAppDetails() throws Exception {
        // This manufacturer has no registered autostart activity. The reply still names the vendor
        // and a manual path, and the app details screen opens instead.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("Acme");
        PluginHarness.Reply none = host.call("openOemAutostartSettings", "{}");
        assertEquals("Acme", none.data.getString("vendor"));
        assertTrue(none.data.getString("screen").startsWith("Настройки → Приложения → NORVIK"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

        // Only the manufacturer changes here; the brand keeps the value set above. Registering the
        // vendor's autostart activity lets the command open it directly and report opened.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName miui = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        pm.addActivityIfNotPresent(miui);
        PluginHarness.Reply vendor = host.call("openOemAutostartSettings", "{}");
        assertTrue(vendor.data.getBoolean("opened"));
        assertEquals("Автозапуск → включите NORVIK", vendor.data.getString("screen"));
        assertEquals(miui, started().getComponent());
    }

    @Test
    public void batteryExemptionIsReadAndRequested() throws Exception {
        // Robolectric's PowerManager reports no exemption until the shadow says otherwise.
        assertFalse(host.call("isBatteryExempt", "{}").data.getBoolean("exempt"));
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + host.activity.getPackageName()));
        resolvable(request);
        // While the app is not exempt, the request starts the system dialog but still replies with
        // the current state, false.
        assertFalse(host.call("requestBatteryExemption", "{}").data.getBoolean("exempt"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());

        PowerManager power = (PowerManager) host.activity.getSystemService(Context.POWER_SERVICE);
        // Once the app is exempt, both commands report true and the request starts no activity.
        shadowOf(power).setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        assertTrue(host.call("isBatteryExempt", "{}").data.getBoolean("exempt"));
        assertTrue(host.call("requestBatteryExemption", "{}").data.getBoolean("exempt"));
        assertNull(started());
    }

    @Test
    public void openBrowserViewsTheUrlAndRejectsWithoutOne() throws Exception {
        // The URL is passed as the data of an ACTION_VIEW intent.
        assertNull(host.call("openBrowser", "{\"url\":\"https://example.com/help\"}").error);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        // Without a url the call fails, and the assertNull below shows that nothing was started.
        assertNotNull(host.call("openBrowser", "{}").error);
        assertNull(started());
    }

    private String serveApk(byte[] apk) throws Exception {
        // Port 0 picks a free port on loopback, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Content-Length equals the byte count, so the client reads exactly the served APK.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    /**
     * Produces lowercase hex: each of the 32 digest bytes becomes two digits, 64 characters in
     * all; for example, byte 0x0a prints as 0a.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * JSON arguments for installUpdate. The filename is fixed; url, size and sha256 vary per test.
     */
    private String installArgs(String url, int size, String sha) {
        return "{\"url\":\"" + url + "\",\"filename\":\"update.apk\",\"size\":" + size + ",\"sha256\":\"" + sha + "\"}";
    }

    @Test
    public void installUpdateHandsAVerifiedApkToTheInstaller() throws Exception {
        byte[] apk = "PK fake apk bytes".getBytes("UTF-8");
        String url = serveApk(apk);
        // With install permission granted, the command goes on to download and check the file
        // instead of opening settings.
        pm.setCanRequestPackageInstalls(true);
        assertNull(host.call("installUpdate", installArgs(url, apk.length, sha256(apk))).error);
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        // The APK reaches the installer as a content URI with read permission granted, not as a
        // file path.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installUpdateRejectsAWrongHash() throws Exception {
        byte[] apk = "PK fake apk bytes".getBytes("UTF-8");
        String url = serveApk(apk);
        pm.setCanRequestPackageInstalls(true);
        // The expected hash comes from a different one-byte array, so it cannot match the served
        // bytes. The error must mention SHA-256, and no installer may start.
        String error = host.call("installUpdate", installArgs(url, apk.length, sha256(new byte[1]))).error;
        assertTrue(error, error.contains("SHA-256"));
        assertNull(started());
    }

    @Test
    public void installUpdateWithoutPermissionOpensSettingsAndRejects() throws Exception {
        // Without install permission the command replies with an error and opens the
        // unknown-sources settings screen. Nothing in this test listens on loopback port 1.
        pm.setCanRequestPackageInstalls(false);
        assertNotNull(host.call("installUpdate", installArgs("http://127.0.0.1:1/app.apk", 1, "00")).error);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
    }
}
