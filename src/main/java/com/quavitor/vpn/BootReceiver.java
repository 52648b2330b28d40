/*
 * Reacts to the two boot broadcasts and passes three checks in a fixed order: autostart setting,
 * the user's wish to be connected, then a saved tunnel. It then arms the watchdog and asks the
 * service to reconnect with start source "boot". Any failure to start falls back to a
 * notification.
 */
package com.quavitor.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Objects;

import compat.NotificationChannelHelper;

/**
 * Restarts the tunnel after a device reboot when boot autostart is enabled,
 * the user had asked to connect and a saved connection exists. If the
 * service cannot be started, a reconnect notification is shown instead.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context ctx, Intent intent) {
        // A null intent gives a null action, which matches neither action, so it returns here.
        if (!Objects.equals(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED") && !Objects.equals(intent != null ? intent.getAction() : null, "android.intent.action.QUICKBOOT_POWERON")) {
            return;
        }
        QuavitorVpnService.ensureInit(ctx);
        if (!QuavitorVpnService.Companion.isBootAutostartEnabled(ctx)) {
            Log.i("BootReceiver", "Boot autostart disabled by user, skipping");
            return;
        }
        if (!QuavitorVpnService.wasDesiredRunning(ctx)) {
            Log.i("BootReceiver", "No user intent to connect, skipping");
            return;
        }
        Log.i("BootReceiver", "Boot completed, checking for saved tunnel connection...");
        LinkedHashMap tunnel = QuavitorVpnService.Companion.loadSavedTunnel(ctx);
        if (tunnel == null) {
            Log.i("BootReceiver", "No saved tunnel connection, skipping");
            return;
        }
        Log.i("BootReceiver", "Reconnecting to " + ((String) tunnel.get("name")));
        // The watchdog is armed before the start attempt, so it stays scheduled even when the
        // start below throws; 600000 ms is ten minutes.
        VpnWatchdog.scheduleWatchdog(ctx, false, 600000L);
        Intent serviceIntent = new Intent(ctx, QuavitorVpnService.class);
        serviceIntent.setAction("com.quavitor.vpn.RECONNECT");
        serviceIntent.putExtra("start_source", "boot");
        try {
            // API 26 and later go through the compat foreground-start helper, older releases
            // through plain startService; the catch covers any Throwable from either path.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannelHelper.startForegroundServiceCompat(ctx, serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
        } catch (Throwable e) {
            Log.e("BootReceiver", "Failed to start tunnel service on boot", e);
            VpnWatchdog.showReconnectNotification(ctx, "QUAVITOR отключился", "Система остановила прокси. Нажмите, чтобы переподключиться.");
        }
    }
}
