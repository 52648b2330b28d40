package com.quavitor.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the watchdog's AlarmManager tick and runs one VpnWatchdog check. */
public final class VpnWatchdogReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.quavitor.vpn.WATCHDOG_TICK".equals(intent.getAction())) {
            return;
        }
        VpnWatchdog.onTick(context, "alarm");
    }
}
