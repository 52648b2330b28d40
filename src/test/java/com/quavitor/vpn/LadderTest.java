/*
 * Drives the tunnel service end to end with PluginHarness commands, then checks the service's
 * fields, its event log and the Xray config it writes. A few tests instead make direct calls on a
 * service built by Robolectric. setUp resets the service's static state and copies the connect
 * config into the app's files for ApiStandIn to serve. It also points the prefs at that server and
 * at the Xray executable under stubs/xray. connect() must run before any test that reads svc.
 * Supervisor tests first make the network look unmetered, then poll with the wakeup released, so
 * each wait ends on a condition rather than on a timer.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import kotlin.jvm.internal.Ref;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The ladder on a running tunnel (API, Xray, tun2socks and core stand-ins, stubs/connect-config.json:
 * three rungs on 127.0.0.1 where nothing listens, so the preflight starts on rung 0): manual rung,
 * diagnostics, the supervisor's tick and its Xray revival. The supervisor's pauses end early when
 * autoSelectWakeup is released, as setManualRung does.
 */
@RunWith(RobolectricTestRunner.class)
public class LadderTest {
    /**
     * The authToken "t-1" matches the token setUp gives ApiStandIn, so the connect-config request
     * is answered with the copied file rather than 401.
     */
    static final String CONNECT = "{\"host\":\"127.0.0.1\",\"port\":8443,\"uuid\":\"u-1\",\"name\":\"nl-1\","
            + "\"authToken\":\"t-1\",\"deviceUid\":\"dev-1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    private PluginHarness plugin;
    /**
     * Stays null until connect() runs, and tearDown stops the service only when it is set.
     */
    private QuavitorVpnService svc;
    private File config;

    @Before
    public void setUp() throws Exception {
        // A null prepare result makes Robolectric's VpnService.prepare report consent as already
        // given, so connect needs no consent screen.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        // These fields are static, so without this reset their values from the previous test would
        // carry over into this one.
        QuavitorVpnService.isRunning = false;
        QuavitorVpnService.instance = null;
        QuavitorVpnService.supervisorStartedAt = 0L;
        QuavitorVpnService.lastError = null;
        QuavitorVpnService.startupError = null;
        QuavitorVpnService.eventBuffer.clear();
        config = new File(app.getFilesDir(), "connect-config.json");
        // ApiStandIn rereads this file on every connect-config GET, so a test may rewrite it
        // before connect() to change what the service receives.
        Files.copy(new File("stubs/connect-config.json").toPath(), config.toPath());
        api = ApiStandIn.start("t-1", config);
        // api_base sends the service's API calls to this test's ApiStandIn port, and xray_path
        // names the executable the service launches.
        app.getSharedPreferences("quavitor_vpn_prefs", 0).edit().putString("api_base", api.baseUrl())
                .putString("xray_path", new File("stubs/xray/xray").getAbsolutePath()).commit();
        plugin = new PluginHarness();
    }

    @After
    public void tearDown() {
        if (svc != null) svc.stopVpn();
        api.stop();
    }

    private void pump() {
        plugin.pump();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        plugin.await(what, condition);
    }

    private JSONObject call(String command, String args) throws Exception {
        PluginHarness.Reply reply = plugin.callPumping(command, args);
        // Every command sent through call must answer without error; a rejected rung shows up
        // later in manualPhase, not in this reply.
        assertNull(reply.error);
        return reply.data;
    }

    private void connect() throws Exception {
        call("connect", CONNECT);
        await("tunnel up", () -> QuavitorVpnService.isRunning);
        svc = QuavitorVpnService.instance;
        // Every test that connects starts from rung 0, and this check makes sure of it.
        assertEquals(0, svc.rung);
    }

    private static boolean logged(String text) {
        // The search runs over a copy of the buffer taken at one moment, while service threads may
        // still be adding lines.
        return new ArrayList<>(QuavitorVpnService.eventBuffer).stream().anyMatch(l -> l.contains(text));
    }

    private JSONObject xrayOutbound() throws Exception {
        JSONObject xray = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "xray.json").toPath())));
        // Picks the first outbound's first vnext server, whose port tells which rung's endpoint
        // Xray was given.
        return xray.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
    }

    @Test
    public void aPinnedRungIsSwitchedToShownInDiagnosticsAndMinusOneRestoresAuto() throws Exception {
        connect();

        call("setManualRung", "{\"rung\":1}");
        // Together the three conditions mean the switch finished: the rung moved, the manual phase
        // cleared and an Xray process exists again.
        await("switch to rung 1", () -> svc.rung == 1 && svc.manualPhase == null && svc.xrayProcess != null);
        assertEquals(9443, xrayOutbound().getInt("port"));
        // The snapshot arrives as a JSON string inside the reply, so it is parsed a second time.
        JSONObject snapshot = new JSONObject(call("getDiagnostics", "{}").getString("snapshot"));
        assertTrue(snapshot.isNull("manual_phase"));
        JSONArray rungs = snapshot.getJSONArray("rungs");
        // The test expects the last entry of rungs to describe the pinned rung 1.
        JSONObject pinned = rungs.getJSONObject(rungs.length() - 1);
        assertEquals(1, pinned.getInt("rung"));
        assertTrue(pinned.getBoolean("direct"));
        assertEquals("xhttp", pinned.getString("via"));
        assertEquals("nl", pinned.getString("exit"));

        // -1 clears the pin, and manualRung is checked straight after the call with no wait.
        call("setManualRung", "{\"rung\":-1}");
        assertNull(svc.manualRung);
        assertTrue(logged("авто-подбор варианта снова включён"));
    }

    @Test
    public void anOutOfRangeRungChangesNoRungAndFails() throws Exception {
        connect();
        Process xray = svc.xrayProcess;

        // With three rungs the valid indices are 0 to 2, so 7 is out of range, yet the call itself
        // still returns no error.
        call("setManualRung", "{\"rung\":7}");
        await("failed", () -> "failed".equals(svc.manualPhase));

        assertEquals(0, svc.rung);
        // assertSame proves that the old Xray process was kept and not restarted.
        assertSame(xray, svc.xrayProcess);
    }

    @Test
    public void aManualSwitchThatFailsGoesBackAndSaysFailed() throws Exception {
        connect();
        // The path is changed after connect, so the first Xray starts normally and only the start
        // made during the switch meets the missing file.
        app.getSharedPreferences("quavitor_vpn_prefs", 0).edit().putString("xray_path", "/nonexistent/xray").commit();

        call("setManualRung", "{\"rung\":2}");
        await("failed switch", () -> "failed".equals(svc.manualPhase));

        // The failed switch is expected to leave the service on rung 0, where it was.
        assertEquals(0, svc.rung);
    }

    @Test
    public void theSupervisorRestartsAKilledXray() throws Exception {
        connect();
        // Waiting for supervisorStartedAt makes sure the supervisor is running before the test
        // kills Xray and releases the wakeup.
        await("supervisor", () -> QuavitorVpnService.supervisorStartedAt > 0L);
        Process xray = svc.xrayProcess;
        xray.destroy();
        // waitFor makes sure the process is dead before the supervisor is woken, so its next check
        // finds it not alive.
        xray.waitFor();

        svc.autoSelectWakeup.release();
        await("xray restarted", () -> svc.xrayProcess != null && svc.xrayProcess.isAlive());

        // assertNotSame shows that a new Process replaced the killed one.
        assertNotSame(xray, svc.xrayProcess);
        assertTrue(logged("Supervisor: xray not alive, recovering at rung 0"));
    }

    private void unmetered() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Unmetered: the supervisor runs full probe rounds (not the light mode).
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        Network wifi = ShadowNetwork.newInstance(7);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers network 7 in the ConnectivityManager shadow as connected Wi-Fi (subtype 0,
        // available and connected).
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Attaching the capabilities is what lets the service read this network as having internet
        // and being unmetered.
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
    }

    /** Awaits condition, ending each of the supervisor's pauses early meanwhile. */
    private void ticksUntil(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, () -> {
            // Releasing on each poll, not just once, keeps waking the supervisor through as many
            // pauses as the condition needs.
            svc.autoSelectWakeup.release();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void theCoreMovesOffARungFailingTwiceAndGivesUpWhenAllFailed() throws Exception {
        unmetered();
        connect();

        // Nothing listens on rung 0, so its probes fail; the test expects two failures to move the
        // core to rung 1 and to penalize rung 0.
        ticksUntil("switch to rung 1", () -> svc.rung == 1);
        assertTrue(logged("Ядро уводит со ступени 0/3: SwitchTo → 1 (ProbeFailed)"));
        assertTrue(svc.isPenalized(0));
        ticksUntil("give-up", () -> logged("Ядро: варианты кончились (GiveUp (AllRungsFailed))"));

        // With three rungs, giving up is expected to leave the service on rung 2, the last one,
        // with health "blocked" and a fresh config requested.
        assertEquals(2, svc.rung);
        assertEquals("blocked", call("getState", "{}").getString("health"));
        assertTrue(logged("тяну свежий конфиг — варианты лестницы исчерпаны"));
    }

    @Test
    public void aStartWithoutAUserRequestAfterOneWakesTheSupervisor30sLater() throws Exception {
        unmetered();
        connect();
        // RECONNECT goes straight to the service rather than through a user command; currentEpoch
        // 2 marks the second start after the connect.
        app.startService(new Intent(app, QuavitorVpnService.class).setAction("com.quavitor.vpn.RECONNECT"));
        await("restart", () -> svc.currentEpoch == 2);

        // ShadowSystemClock.advanceBy moves Robolectric's clock 30 s ahead without sleeping, so
        // the wake can be reached at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        ticksUntil("wake", () -> logged("Пробуждение: сеть получила время на восстановление"));
    }

    @Test
    public void aTickOnTheCoresHoldCommitsTheRungAndFeedsTheCore() throws Exception {
        unmetered();
        // Without a local outbound the tick runs no local probe (that would ask a name outside).
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(config.toPath())));
        // The file is rewritten before connect(), so the very first config served already lacks
        // local_outbound.
        cfg.remove("local_outbound");
        Files.write(config.toPath(), cfg.toString().getBytes());
        connect();
        await("supervisor", () -> QuavitorVpnService.supervisorStartedAt > 0L);

        svc.autoSelectWakeup.release();
        // Once the awaited line is logged, the tick is expected to have recorded rung 0 as
        // healthy, set health to ok and stamped channelAliveAt.
        await("tick", () -> logged("ядро подтвердило чистый канал на ступени 0"));

        assertTrue(svc.healthyRungs.contains(0));
        assertEquals("ok", call("getState", "{}").getString("health"));
        assertTrue(QuavitorVpnService.channelAliveAt > 0L);
        JSONObject snapshot = new JSONObject(call("getDiagnostics", "{}").getString("snapshot"));
        assertTrue(snapshot.getInt("steps") >= 1);
        // The probe round scanned rung 0 (nothing listens there), so the core saw rung 0.
        assertEquals(0, snapshot.getJSONArray("rungs").getJSONObject(0).getInt("rung"));
    }

    @Test
    public void aDepartureSoonAfterAnUpwardReturnDoublesTheBackoffElseItResets() throws Exception {
        Robolectric.buildService(QuavitorVpnService.class).create();
        Ref.LongRef returned = new Ref.LongRef();
        Ref.LongRef backoff = new Ref.LongRef();
        // returned holds an elapsedRealtime stamp, or -1 once used up, and backoff is in
        // milliseconds.
        returned.element = android.os.SystemClock.elapsedRealtime();
        backoff.element = 2400000L;

        // Here returned is now, so the departure counts as soon after a return. Doubling 2,400,000
        // ms (40 min) would give 4,800,000, yet 3,600,000 (60 min) is expected, so the result
        // stays lower here. returned is then reset to -1.
        QuavitorVpnService.updateBackoff(returned, backoff);
        assertEquals(3600000L, backoff.element);
        assertEquals(-1L, returned.element);

        // With returned at -1 no recent return is on record, so backoff drops to 600,000 ms (10
        // min).
        QuavitorVpnService.updateBackoff(returned, backoff);
        assertEquals(600000L, backoff.element);
    }

    @Test
    public void departuresSkipPenalizedRungsAndPlannedReturnsDoNot() throws Exception {
        QuavitorVpnService s = Robolectric.buildService(QuavitorVpnService.class).create().get();
        // Four rungs give indices 0 to 3; only their count matters to this test, so the entries
        // are empty.
        s.ladderOnConfig(new JSONObject("{\"rungs\":[{\"entry\":\"\"},{\"entry\":\"\"},{\"entry\":\"\"},{\"entry\":\"\"}]}"));
        // Penalizes rung 1 for 600,000 ms, which lasts the whole test.
        s.penalizeRung(1, 600000L);

        // A departure aimed at 1 passes the penalized rung and lands on 2, while a planned return
        // to 1 keeps it. Index 4 lies past the last rung, so it gives null.
        assertEquals(Integer.valueOf(2), s.resolveRung(1, true));
        assertEquals(Integer.valueOf(1), s.resolveRung(1, false));
        assertNull(s.resolveRung(4, true));
    }

    @Test
    public void aRecordedDecisionBecomesTheSwitchNote() throws Exception {
        QuavitorVpnService.recordDecision(CoreDecision.Companion.parse(new JSONObject(
                "{\"strategy\":{\"SwitchTo\":{\"rung\":1}},\"explanation\":{\"facts\":[[\"loss_pct\",40],[\"minutes\",3]]}}")));
        // The numbers of the two facts, 40 and 3, reappear in the message.
        assertEquals("канал сыпался ~40% потерь 3 мин", QuavitorVpnService.switchNote.message());

        // A null decision turns the note SILENT.
        QuavitorVpnService.recordDecision(null);
        assertEquals(SwitchNoteKind.SILENT, QuavitorVpnService.switchNote.kind);
    }
}
