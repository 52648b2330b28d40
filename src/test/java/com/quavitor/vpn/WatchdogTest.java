/*
 * Robolectric tests that deliver watchdog ticks along the two paths the system uses and then check
 * their side effects. The alarm path fires the scheduled alarm's PendingIntent. The job path calls
 * the job service's onStartJob directly. The first test never marks the tunnel as wanted, so the
 * tick should cancel both the alarm and the job. The second test marks a saved tunnel as wanted
 * and gives Robolectric a working Wi-Fi network, so the job tick should start the service with a
 * reconnect intent.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Watchdog ticks as the system delivers them: the alarm broadcast and the JobScheduler job. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmTickWithTheTunnelOffByUserCancelsTheWatchdog() throws Exception {
        VpnWatchdog.scheduleWatchdog(app, true, 1000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // These checks confirm that scheduling left one alarm and one pending job. That is what
        // makes the emptiness checks after the tick prove the watchdog cancelled them.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(1, jobs.getAllPendingJobs().size());

        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast on the main looper. Idling the
        // looper is what delivers it to the receiver before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // The event line records both the tick source ("alarm") and the reason the watchdog
        // stopped itself.
        assertTrue(QuavitorVpnService.eventBuffer.stream()
                .anyMatch(l -> l.contains("Watchdog tick (alarm): tunnel off by user")));
    }

    @Test
    public void jobTickRevivesAWantedTunnelThatIsDown() {
        QuavitorVpnService.setDesiredRunning(app, true);
        // The saved tunnel gives the job a host, port and name to revive.
        app.getSharedPreferences("quavitor_vpn_prefs", 0).edit()
                .putString("saved_tunnel", "{\"host\":\"127.0.0.1\",\"port\":8443,\"name\":\"nl-1\"}").apply();
        // Robolectric's default network has no capabilities, so the test adds a connected Wi-Fi
        // network that has the internet capability.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Network wifi = ShadowNetwork.newInstance(7);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(cm).setNetworkCapabilities(wifi, caps);

        // The test calls onStartJob directly instead of going through JobScheduler.
        Robolectric.setupService(VpnWatchdogJobService.class).onStartJob(null);

        // The shadow application records startService calls instead of running them, so the revive
        // intent can be read back here.
        Intent revive = shadowOf(app).getNextStartedService();
        assertEquals("com.quavitor.vpn.RECONNECT", revive.getAction());
        assertEquals("watchdog", revive.getStringExtra("start_source"));
        // The counter starts from its default of 0, so a value of 1 shows that exactly one revive
        // was spent.
        assertEquals(1, app.getSharedPreferences("quavitor_watchdog", 0).getInt("reviveBudgetUsed", 0));
    }
}
