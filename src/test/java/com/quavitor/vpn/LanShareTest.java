/*
 * Checks LAN sharing as the plugin reports and stores it, and the rules in LanShare behind it.
 * Those rules cover port validation, credential generation and which interfaces may carry the
 * share. Port and credentials live in the app's shared preferences, so commands and the static
 * helpers see the same values. One test marks the service as running to show that a real setting
 * change triggers a reconnect. The interface test depends on the host machine and is skipped
 * without a usable IPv4 interface.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import app.tauri.plugin.JSObject;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import kotlin.Pair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** LAN share: the plugin's get/set/regenerate commands and LanShare's rules. */
@RunWith(RobolectricTestRunner.class)
public class LanShareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // isRunning is static; left true, later tests would act as if a tunnel were up.
        QuavitorVpnService.isRunning = false;
    }

    @Test
    public void getLanShareReportsSettingsCredentialsAndAddresses() throws Exception {
        JSObject s = new PluginHarness().call("getLanShare", "{}").data;
        // Defaults: disabled, inactive, port 1080, a 6-character username and a 16-character
        // password.
        assertFalse(s.getBoolean("enabled"));
        assertFalse(s.getBoolean("active"));
        assertEquals(1080, s.getInt("port"));
        assertEquals(6, s.getString("username").length());
        assertEquals(16, s.getString("password").length());
        // Addresses, hotspotOn and a non-empty proxy URL go together, so the test holds whether or
        // not the machine has a hotspot-like interface.
        boolean hotspot = s.getJSONArray("addresses").length() > 0;
        assertEquals(hotspot, s.getBoolean("hotspotOn"));
        assertEquals(hotspot, !s.getString("proxyUrl").isEmpty());
        // getLanShare reports the same stored username that LanShare.getCredentials returns.
        assertEquals(s.getString("username"), LanShare.getCredentials(app).getFirst());
    }

    @Test
    public void setLanShareStoresAValidPortAndRestartsARunningTunnel() throws Exception {
        PluginHarness host = new PluginHarness();
        // 10808 is refused, so the port stays 1080 while enabled and authEnabled are saved; with
        // no tunnel running nothing restarts.
        JSObject s = host.call("setLanShare", "{\"enabled\":true,\"authEnabled\":true,\"port\":10808}").data;
        assertTrue(s.getBoolean("enabled"));
        assertTrue(s.getBoolean("authEnabled"));
        assertEquals(1080, s.getInt("port"));
        assertEquals(1080, app.getSharedPreferences("quavitor_vpn_prefs", 0).getInt("lan_share_port", 0));
        assertFalse(s.getBoolean("restarting"));

        // With a tunnel marked running, a real change to port 2080 restarts it: the service is
        // started with the RECONNECT action and the lan-share start source.
        QuavitorVpnService.isRunning = true;
        s = host.call("setLanShare", "{\"port\":2080}").data;
        assertEquals(2080, s.getInt("port"));
        assertTrue(s.getBoolean("restarting"));
        assertTrue(s.getBoolean("needsRestart"));
        Intent reconnect = shadowOf(app).getNextStartedService();
        assertEquals("com.quavitor.vpn.RECONNECT", reconnect.getAction());
        assertEquals("lan-share", reconnect.getStringExtra("start_source"));
        // The same settings again change nothing, so the tunnel is left alone.
        assertFalse(host.call("setLanShare", "{\"port\":2080}").data.getBoolean("restarting"));
    }

    @Test
    public void regenerateLanShareCredentialsReplacesAndPersistsThePair() throws Exception {
        PluginHarness host = new PluginHarness();
        JSObject before = host.call("getLanShare", "{}").data;
        JSObject after = host.call("regenerateLanShareCredentials", "{}").data;
        // The new password differs from the old one, and both halves of the new pair are saved.
        assertNotEquals(before.getString("password"), after.getString("password"));
        Pair<String, String> stored = LanShare.getCredentials(app);
        assertEquals(after.getString("username"), stored.getFirst());
        assertEquals(after.getString("password"), stored.getSecond());
    }

    @Test
    public void getPortRefusesTheXrayPortAndOutOfRangeValues() {
        // 10808, 1023 and 65536 each fall back to 1080, so ports below 1024 and above 65535 are
        // refused; 65535 is accepted as stored.
        for (int bad : new int[] {10808, 1023, 65536}) {
            app.getSharedPreferences("quavitor_vpn_prefs", 0).edit().putInt("lan_share_port", bad).commit();
            assertEquals(1080, LanShare.getPort(app));
        }
        app.getSharedPreferences("quavitor_vpn_prefs", 0).edit().putInt("lan_share_port", 65535).commit();
        assertEquals(65535, LanShare.getPort(app));
    }

    @Test
    public void credentialsAreRegeneratedWhenHalfThePairIsMissing() {
        Pair<String, String> first = LanShare.getCredentials(app);
        // The username avoids l, o, 0 and 1. The password also uses capitals but leaves out B, I,
        // O, S and Z.
        assertTrue(first.getFirst().matches("[a-km-np-z2-9]{6}"));
        assertTrue(first.getSecond().matches("[a-km-np-zAC-HJ-NP-RT-Y2-9]{16}"));
        // With only the password removed, the next call makes a whole new pair, username included.
        // That pair then stays the same on the following call.
        app.getSharedPreferences("quavitor_vpn_prefs", 0).edit().remove("lan_share_pass").commit();
        Pair<String, String> second = LanShare.getCredentials(app);
        assertNotEquals(first.getFirst(), second.getFirst());
        assertEquals(second, LanShare.getCredentials(app));
    }

    @Test
    public void detectPrefixesSkipsLoopbackAndThePhonesOwnUplink() throws Exception {
        // Picks the last up, non-loopback interface with an IPv4 address on the machine running
        // the test.
        NetworkInterface uplink = null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                if (!nif.isLoopback() && nif.isUp() && ia.getAddress() instanceof Inet4Address) uplink = nif;
            }
        }
        assumeTrue("needs a non-loopback IPv4 interface", uplink != null);
        // The Wi-Fi network's link properties name that interface, so LanShare sees it as the
        // phone's own uplink.
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(uplink.getName());
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Network net = ShadowNetwork.newInstance(9);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(cm).setNetworkCapabilities(net, caps);
        shadowOf(cm).setLinkProperties(net, lp);

        // No detected prefix may use the uplink. lastReport must record why the uplink was skipped
        // and that loopback was skipped too.
        for (LanShare.Prefix p : LanShare.detectPrefixes(app)) assertNotEquals(uplink.getName(), p.ifaceName);
        assertTrue(LanShare.lastReport, LanShare.lastReport.contains(uplink.getName() + ": пропуск, через него телефон сам ходит в сеть"));
        assertTrue(LanShare.lastReport.contains(": пропуск, loopback"));
    }
}
