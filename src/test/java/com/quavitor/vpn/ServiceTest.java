/*
 * Checks the service from the outside. Most tests send a plugin command or an intent and wait
 * until a static flag on QuavitorVpnService changes. They then inspect what the service left
 * behind: prefs, the written xray.json, the event log, ApiStandIn's recorded gets and posts, and
 * the last VPN builder's fields read by reflection. setUp resets static state, copies the connect
 * config for ApiStandIn to serve, and points the prefs at that server and the Xray executable.
 * Some tests build the service with Robolectric and call its methods or tasks directly. tearDown
 * stops any instance left and frees the server's port.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.RouteInfo;
import android.os.Looper;
import java.io.File;
import java.net.Inet6Address;
import java.net.Socket;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The tunnel service as the program reaches it: plugin commands, the tile, the boot receiver and
 * the watchdog send intents; the started service talks to the API stand-in and runs the Xray
 * stand-in, the TUN shadow and the tun2socks stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * ApiStandIn accepts only "Bearer token-1"; tests that swap this value in CONNECT get 401 on
     * every request.
     */
    static final String TOKEN = "token-1";
    /**
     * The deviceUid "dev-1" is what the register POST is later expected to carry.
     */
    static final String CONNECT = "{\"host\":\"127.0.0.1\",\"port\":8443,\"uuid\":\"u-1\",\"name\":\"nl-1\","
            + "\"authToken\":\"" + TOKEN + "\",\"deviceUid\":\"dev-1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same prefs file the service reads, so tests can seed or inspect its keys
     * directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("quavitor_vpn_prefs", 0);
    private File config;
    private ApiStandIn api;
    private PluginHarness plugin;

    @Before
    public void setUp() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        QuavitorVpnService.isRunning = false;
        QuavitorVpnService.instance = null;
        // Like the other statics, the log directory and writer would otherwise carry over from the
        // previous test.
        QuavitorVpnService.logDir = null;
        QuavitorVpnService.logWriter = null;
        QuavitorVpnService.lastError = null;
        QuavitorVpnService.startupError = null;
        QuavitorVpnService.connectedSinceMs = 0L;
        QuavitorVpnService.eventBuffer.clear();
        QuavitorVpnService.xrayTail.clear();
        config = new File(app.getFilesDir(), "connect-config.json");
        Files.copy(new File("stubs/connect-config.json").toPath(), config.toPath());
        api = ApiStandIn.start(TOKEN, config);
        prefs.edit().putString("api_base", api.baseUrl())
                .putString("xray_path", new File("stubs/xray/xray").getAbsolutePath()).commit();
        plugin = new PluginHarness();
    }

    @After
    public void tearDown() {
        // The instance is read from the static field because several tests never keep their own
        // reference to it.
        QuavitorVpnService svc = QuavitorVpnService.instance;
        if (svc != null) svc.stopVpn();
        api.stop();
    }

    private void pump() {
        plugin.pump();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        plugin.await(what, condition);
    }

    private PluginHarness.Reply call(String command, String args) throws InterruptedException {
        // Unlike in LadderTest, the reply's error is not asserted here; tests that expect an error
        // read it themselves.
        return plugin.callPumping(command, args);
    }

    private void connect() throws Exception {
        assertNull(call("connect", CONNECT).error);
        await("tunnel up", () -> QuavitorVpnService.isRunning);
    }

    private boolean logged(String text) {
        return new ArrayList<>(QuavitorVpnService.eventBuffer).stream().anyMatch(l -> l.contains(text));
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, and
        // setAccessible lets the test read private fields such as the builder's mConfig and
        // mRoutes.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void connectWithConsentBringsTheTunnelUpAndRegistersTheDevice() throws Exception {
        connect();

        JSONObject state = call("getState", "{}").data;
        assertTrue(state.getBoolean("running"));
        assertEquals("ok", state.getString("health"));
        JSONObject running = call("isRunning", "{}").data;
        assertTrue(running.getBoolean("running"));
        assertTrue(running.getLong("since") > 0L);
        QuavitorVpnService svc = QuavitorVpnService.instance;
        assertTrue(svc.xrayProcess.isAlive());
        // The revision is expected to be "r1", the one in the served config, in contrast to the
        // "r0" the cached-config test seeds.
        assertEquals("r1", svc.currentConfigRev);
        JSONObject xray = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "xray.json").toPath())));
        JSONObject socks = xray.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("127.0.0.1", socks.getString("listen"));
        // Xray is expected to listen for SOCKS on loopback port 10808 as its first inbound.
        assertEquals(10808, socks.getInt("port"));
        // The id "client-uuid" differs from the "u-1" passed in CONNECT, so the user id is
        // expected to come from the served config.
        assertEquals("client-uuid", xray.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                .getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("id"));
        // Each gets entry is the URI with its query plus the status, so startsWith matches the
        // path whatever query follows.
        assertTrue(api.gets.get(0).startsWith("/api/user/connect-config"));
        // Register and telemetry are awaited rather than asserted at once, because they may be
        // posted after the tunnel is up.
        await("register", () -> api.posts.stream().anyMatch(p -> p.startsWith("/api/user/devices/register")
                && p.contains("dev-1")));
        await("telemetry", () -> api.posts.stream().anyMatch(p -> p.startsWith("/api/telemetry/path")));
    }

    @Test
    public void aWrongTokenStartsOnTheCachedConfig() throws Exception {
        // Seeds a cached config with revision r0 and a saved-at stamp of now, so the cache is
        // fresh.
        prefs.edit().putString("last_connect_config", new String(Files.readAllBytes(config.toPath())))
                .putString("config_rev", "r0")
                .putLong("last_connect_config_saved_at", System.currentTimeMillis()).commit();

        assertNull(call("connect", CONNECT.replace(TOKEN, "wrong")).error);
        await("tunnel up", () -> QuavitorVpnService.isRunning);

        // Every GET made with the wrong token got 401, so revision r0 can only have come from the
        // cache.
        assertTrue(api.gets.stream().allMatch(g -> g.endsWith(" 401")));
        assertEquals("r0", QuavitorVpnService.instance.currentConfigRev);
    }

    @Test
    public void anAutomaticStartWithoutAFreshOrCachedConfigIsRefused() throws Exception {
        // A saved tunnel and a wrong token but no cached config leave the automatic start with
        // neither a fresh nor a cached config.
        prefs.edit().putString("auth_token", "wrong")
                .putString("saved_tunnel", "{\"host\":\"127.0.0.1\",\"port\":8443,\"name\":\"nl-1\"}").commit();

        VpnWatchdog.requestReconnect(app, false);
        // The refusal is expected in startupError, and plugin.service going null shows the service
        // did not stay started.
        await("refusal", () -> "Нет свежей конфигурации для автоподключения".equals(QuavitorVpnService.startupError)
                && plugin.service == null);

        assertFalse(QuavitorVpnService.isRunning);
        assertTrue(logged("Автоподъём отменён (source=watchdog)"));
    }

    @Test
    public void aRevokedConfigStopsWithTheRevokedMessage() throws Exception {
        // ApiStandIn now serves a revoked config, which connect must turn into the error below and
        // a cleared desired-running flag.
        Files.write(config.toPath(), "{\"revision\":\"r2\",\"revoked\":true}".getBytes());

        assertEquals("Доступ к этому серверу отозван. Откройте приложение и переподключитесь.",
                call("connect", CONNECT).error);

        assertFalse(QuavitorVpnService.isRunning);
        assertFalse(QuavitorVpnService.wasDesiredRunning(app));
    }

    @Test
    public void aStartFailedShortOfFatalIsRetriedUntilAStop() throws Exception {
        // A name under .invalid never resolves, so the start fails; the failure is expected not to
        // be fatal, which leaves isRetrying set.
        Files.write(config.toPath(), "{\"node\":{\"host\":\"nohost.invalid\"}}".getBytes());
        assertNotNull(call("connect", CONNECT).error);
        assertTrue(QuavitorVpnService.isRetrying);

        // Idling the main looper for 3 s runs any retry posted there within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(logged("Start requested (source=retry"));

        call("disconnect", "{}");
        // Clearing the buffer after disconnect means any "Start requested" found below would have
        // come after the stop.
        QuavitorVpnService.eventBuffer.clear();
        // Three minutes of idle time give any pending retry the chance to fire, and none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(QuavitorVpnService.isRetrying || logged("Start requested"));
    }

    @Test
    public void aStaleStartOrRefetchLeavesTheNewerStartAlone() throws Exception {
        QuavitorVpnService svc = Robolectric.buildService(QuavitorVpnService.class).create().get();
        // With generation 2 current, the task run below is expected to count as stale.
        svc.currentGeneration = 2;
        QuavitorVpnService.isStarting = QuavitorVpnService.isConnecting = true;

        // The task runs on the test thread; being stale, it must leave both flags as they were and
        // must not stop the service.
        new ConnectStartTask("", "", "", false, svc, "", true, "", false, false, 0L, 0L, false, "user", 1, 0, null).run();

        assertTrue(QuavitorVpnService.isStarting && QuavitorVpnService.isConnecting);
        assertFalse(shadowOf(svc).isStoppedBySelf());

        // A refetch that keeps failing ends at a newer start and frees the guard for it.
        svc.backgroundRefetchRunning.set(true);
        Thread refetch = new Thread(new BackgroundRefetchTask(svc, "", "", true, "", 2, false));
        refetch.start();
        svc.currentGeneration = 3;
        // join waits at most 2 s, so a refetch that never ends fails the assertion instead of
        // hanging the test.
        refetch.join(2000);
        assertFalse(refetch.isAlive() || svc.backgroundRefetchRunning.get());
    }

    @Test
    public void disconnectStopsTheTunnelXrayAndTellsTheApi() throws Exception {
        connect();
        // The process is taken before disconnect so it can still be checked after the service lets
        // go of it.
        Process xray = QuavitorVpnService.instance.xrayProcess;

        assertNull(call("disconnect", "{}").error);

        assertFalse(call("getState", "{}").data.getBoolean("running"));
        // The Xray process must already be dead when disconnect returns, with no wait.
        assertFalse(xray.isAlive());
        assertFalse(QuavitorVpnService.wasDesiredRunning(app));
        await("disconnect post", () -> api.posts.stream().anyMatch(p -> p.startsWith("/api/user/devices/disconnect")));
    }

    @Test
    public void getLogsHasHistoryEventsAndXrayLinesAndClearLogsEmptiesThem() throws Exception {
        connect();
        // Waits until Xray has printed something, so its lines can appear in getLogs.
        await("xray output", () -> !QuavitorVpnService.xrayTail.isEmpty());

        JSONArray logs = call("getLogs", "{}").data.getJSONArray("logs");
        String all = logs.toString();
        assertTrue(all.contains("Tunnel up: 127.0.0.1:8443"));
        assertTrue(all.contains("Xray 0.0.0-standin (stand-in) started"));
        // The first entry is the history header and the second is already a log line, not another
        // header.
        assertTrue(logs.getString(0).startsWith("=== ИСТОРИЯ") && !logs.getString(1).startsWith("==="));

        call("clearLogs", "{}");
        JSONArray after = call("getLogs", "{}").data.getJSONArray("logs");
        // After clearLogs the header shows a count of 0, and the previous-events file in logDir is
        // gone.
        assertEquals("=== ИСТОРИЯ (переживает перезапуск процесса, 0) ===", after.getString(0));
        assertFalse(new File(QuavitorVpnService.logDir, "events-prev.log").exists());
    }

    @Test
    public void excludedAppsAreLeftOutOfTheTun() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.bank";
        // The package is installed in the shadow PackageManager, so it exists both when the
        // exclusion is set and when the TUN is built.
        shadowOf(app.getPackageManager()).installPackage(info);
        // The exclusion is set before connect, because it is expected in the builder that connect
        // uses.
        assertNull(call("setExcludedApps", "{\"packages\":[\"com.example.bank\"]}").error);

        connect();

        Object cfg = field(ShadowVpnServiceBuilder.lastBuilder, "mConfig");
        List<?> disallowed = (List<?>) cfg.getClass().getField("disallowedApplications").get(cfg);
        // On failure the message shows the event buffer, to explain why no list was set.
        assertNotNull(QuavitorVpnService.eventBuffer.toString(), disallowed);
        assertTrue(disallowed.contains("com.example.bank"));
        // Besides the chosen package, the app's own package is expected in the list too.
        assertTrue(disallowed.contains(app.getPackageName()));
    }

    @Test
    public void theKillSwitchKeepsAppsFromBypassingAndCapturesIpv6() throws Exception {
        QuavitorVpnService svc = Robolectric.buildService(QuavitorVpnService.class).create().get();
        // openTun is called directly and its result closed at once; only the builder it used is
        // inspected.
        svc.openTun("u", "127.0.0.1").close();
        Object open = field(ShadowVpnServiceBuilder.lastBuilder, "mConfig");
        // Without the kill switch, apps are allowed to bypass the VPN (allowBypass is true).
        assertTrue(open.getClass().getField("allowBypass").getBoolean(open));

        assertNull(call("setKillSwitch", "{\"enabled\":true}").error);
        assertTrue(call("getKillSwitch", "{}").data.getBoolean("enabled"));
        svc.openTun("u", "127.0.0.1").close();

        Object locked = field(ShadowVpnServiceBuilder.lastBuilder, "mConfig");
        assertFalse(locked.getClass().getField("allowBypass").getBoolean(locked));
        List<?> routes = (List<?>) field(ShadowVpnServiceBuilder.lastBuilder, "mRoutes");
        // A route on an IPv6 address with prefix length 0 is ::/0, which sends all IPv6 traffic
        // into the TUN.
        assertTrue(routes.stream().map(r -> ((RouteInfo) r).getDestination())
                .anyMatch(p -> p.getPrefixLength() == 0 && p.getAddress() instanceof Inet6Address));
    }

    @Test
    public void bootReconnectsOnlyWhenEnabledWantedAndSaved() throws Exception {
        connect();
        // After disconnect the tunnel is no longer wanted, which the first two boots rely on.
        call("disconnect", "{}");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // Autostart is off, so the boot starts nothing; getNextStartedService also removes the
        // entry it returns, while peek below leaves it in place.
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        assertNull(call("setBootAutostart", "{\"enabled\":true}").error);
        assertTrue(call("getBootAutostart", "{}").data.getBoolean("enabled"));
        // Autostart is on but the tunnel is not wanted, so still nothing starts.
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        // Only with both set does boot start the service, tagged with start_source "boot".
        QuavitorVpnService.setDesiredRunning(app, true);
        new BootReceiver().onReceive(app, boot);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals("boot", start.getStringExtra("start_source"));
        await("tunnel up after boot", () -> QuavitorVpnService.isRunning);
    }

    @Test
    public void theTileConnectsWhenOffAndStopsWhenOn() throws Exception {
        connect();
        call("disconnect", "{}");
        QuavitorTileService tile = Robolectric.buildService(QuavitorTileService.class).create().get();

        tile.onClick();
        // A tile clicked while off sends USER_CONNECT, and the resulting start sets the
        // desired-running flag.
        assertEquals("com.quavitor.vpn.USER_CONNECT", shadowOf(app).peekNextStartedService().getAction());
        await("tunnel up from tile", () -> QuavitorVpnService.isRunning);
        assertTrue(QuavitorVpnService.wasDesiredRunning(app));

        tile.onClick();
        // A second click on the running tunnel stops it and clears the flag.
        await("tunnel down from tile", () -> !QuavitorVpnService.isRunning && plugin.service == null);
        assertFalse(QuavitorVpnService.wasDesiredRunning(app));
    }

    @Test
    public void aWatchdogReviveRestartsAWantedTunnel() throws Exception {
        connect();
        // stopVpn is called directly rather than through disconnect, and desired running is then
        // set by hand.
        QuavitorVpnService.instance.stopVpn();
        pump();
        QuavitorVpnService.setDesiredRunning(app, true);

        VpnWatchdog.requestReconnect(app, true);

        await("tunnel up after revive", () -> QuavitorVpnService.isRunning);
        assertTrue(logged("Start requested (source=watchdog"));
        // The two GETs are one for the first connect and one for the revived start.
        assertEquals(2, api.gets.size());
    }

    @Test
    public void syncDeviceAuthStoresTheTokenAndAnEmptyOneLogsOut() throws Exception {
        QuavitorVpnService.setDesiredRunning(app, true);
        // A cached config and a wanted tunnel are set up so the logout below has both to clear.
        prefs.edit().putString("last_connect_config", "{}").commit();

        call("syncDeviceAuth", "{\"authToken\":\"t-2\",\"deviceUid\":\"d-2\",\"guestExpiresAt\":123}");
        assertEquals("t-2", prefs.getString("auth_token", null));
        assertEquals(123L, prefs.getLong("guest_expires_at", 0L));

        // Empty strings act as a logout: the token and cached config are removed and desired
        // running is cleared, but the device uid stays "d-2".
        call("syncDeviceAuth", "{\"authToken\":\"\",\"deviceUid\":\"\"}");
        assertNull(prefs.getString("auth_token", null));
        assertNull(prefs.getString("last_connect_config", null));
        assertEquals("d-2", prefs.getString("device_uid", null));
        assertFalse(QuavitorVpnService.wasDesiredRunning(app));
    }

    @Test
    public void aRejectedRegisterOfAnExpiredGuestStopsTheTunnel() throws Exception {
        connect();
        // An expiry one second in the past marks the guest as expired.
        prefs.edit().putLong("guest_expires_at", System.currentTimeMillis() - 1000L).commit();
        QuavitorVpnService svc = QuavitorVpnService.instance;

        // The task runs on the test thread with the token "stale", which ApiStandIn would answer
        // with 401.
        new DeviceRegistrationTask(true, api.baseUrl(), svc, "stale", new JSONObject()).run();
        await("expiry stop", () -> !QuavitorVpnService.isRunning);

        // The same message is expected in lastError and in getState, and desired running is
        // cleared.
        assertEquals("Гостевой доступ закончился. Откройте приложение, чтобы продолжить.", QuavitorVpnService.lastError);
        assertFalse(QuavitorVpnService.wasDesiredRunning(app));
        assertEquals("Гостевой доступ закончился. Откройте приложение, чтобы продолжить.",
                call("getState", "{}").data.getString("lastError"));
    }

    @Test
    public void aRejectedRegisterOfALiveAccountKeepsTheTunnel() throws Exception {
        connect();
        // An expiry an hour ahead keeps the account live, so the rejection must not stop the
        // tunnel.
        prefs.edit().putLong("guest_expires_at", System.currentTimeMillis() + 3600000L).commit();

        new DeviceRegistrationTask(true, api.baseUrl(), QuavitorVpnService.instance, "stale", new JSONObject()).run();
        // Three posts are expected: the register from connect, the rejected one here (ApiStandIn
        // records posts whatever the status) and at least one more after it.
        await("register again", () -> api.posts.stream().filter(p -> p.startsWith("/api/user/devices/register")).count() >= 3);

        assertTrue(QuavitorVpnService.isRunning);
        assertTrue(logged("Register rejected an old token"));
    }

    @Test
    public void aHopRungDialsThroughTheLocalHopAndStopsWithTheTunnel() throws Exception {
        QuavitorVpnService svc = Robolectric.buildService(QuavitorVpnService.class).create().get();
        svc.currentConfigText = new String(Files.readAllBytes(config.toPath()));
        svc.ladderOnConfig(new JSONObject(svc.currentConfigText));
        svc.rung = 2;

        // The file is expected to route the first outbound through the outbound tagged "hop", with
        // the local hop's port in the third outbound's first server.
        File file = svc.writeXrayConfig("127.0.0.1", "127.0.0.1", 8443, svc.currentConfigText, "127.0.0.1", "u", 1, true);

        JSONArray out = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONArray("outbounds");
        assertEquals("hop", out.getJSONObject(0).getJSONObject("proxySettings").getString("tag"));
        int port = out.getJSONObject(2).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port");
        int apiPort = Integer.parseInt(api.baseUrl().substring(api.baseUrl().lastIndexOf(':') + 1));
        // A SOCKS5 exchange written by hand: the greeting 5,1,0 offers version 5 with one method,
        // no authentication, and the 2-byte reply is read and skipped.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(new byte[] {5, 1, 0});
            s.getInputStream().readNBytes(2);
            s.getOutputStream().write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (apiPort >> 8), (byte) apiPort});
            // Byte 1 of the 10-byte reply is the status, and 0 means success.
            assertEquals(0, s.getInputStream().readNBytes(10)[1]);
            s.getOutputStream().write("GET /nothing HTTP/1.0\r\n\r\n".getBytes());
            // ApiStandIn answers an unknown path with 404, so this reply proves the bytes passed
            // through the hop to the API port.
            assertEquals("HTTP/1.1 404", new String(s.getInputStream().readNBytes(12)));
        }
        LocalHop hop = svc.localHop;
        // The hop is taken before stopVpn, which is expected to clear localHop and close its
        // listening socket.
        svc.stopVpn();
        assertNull(svc.localHop);
        assertTrue(hop.serverSocket.isClosed());
    }
}
