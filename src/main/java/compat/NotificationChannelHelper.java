package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Starts the tunnel service under the foreground-service rules and reads the tunnel channel. */
public final class NotificationChannelHelper {

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    /** The tunnel notification channel, or null when it was never created. */
    public static NotificationChannel getChannel(NotificationManager nm) {
        return nm.getNotificationChannel("quavitor_vpn");
    }
}
