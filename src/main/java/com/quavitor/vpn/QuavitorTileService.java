/*
 * Reads QuavitorVpnService's static flags for both drawing and clicking. A click while any of the
 * four busy flags is set sends STOP. Otherwise it sends USER_CONNECT, unless there is no saved
 * tunnel or VPN consent is still needed; in those cases it opens the app instead. The tile is
 * drawn right away for each action and redrawn from the flags when a start fails.
 */
package com.quavitor.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import compat.NotificationChannelHelper;

/**
 * Quick settings tile that starts or stops the tunnel. Its state is derived
 * from QuavitorVpnService's flags and recomputed on every onStartListening.
 */
public final class QuavitorTileService extends TileService {
    /**
     * Does nothing when no tile is bound. The subtitle is set only on API 29 and later. An icon
     * failure is only logged, so updateTile still runs.
     */
    public final void applyTileState(final int state, final String subtitle) {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(state);
        tile.setLabel("QUAVITOR");
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(subtitle);
        }
        try {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_quavitor));
        } catch (Throwable t) {
            Log.w("QuavitorTile", "Failed to set tile icon", t);
        }
        tile.updateTile();
    }

    public final void refreshTile() {
        // Order matters: running wins over the transitional flags. Connecting and starting both
        // show "Подключение…" ("Connecting…"), reconnecting shows "Переподключение…"
        // ("Reconnecting…"), and all of them show the tile as active.
        if (QuavitorVpnService.isRunning) {
            applyTileState(Tile.STATE_ACTIVE, null);
        } else if (QuavitorVpnService.isConnecting || QuavitorVpnService.isStarting) {
            applyTileState(Tile.STATE_ACTIVE, "Подключение…");
        } else if (QuavitorVpnService.isReconnecting) {
            applyTileState(Tile.STATE_ACTIVE, "Переподключение…");
        } else {
            applyTileState(Tile.STATE_INACTIVE, null);
        }
    }

    public final void launchApp() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra tells the launched activity it was opened from the tile.
            launch.putExtra("quavitor_tile_connect", true);
        }
        if (launch == null) {
            Log.w("QuavitorTile", "No launch intent for package");
            return;
        }
        try {
            // API 34 and later use the PendingIntent overload with request code 7 and an immutable
            // flag; older releases pass the Intent directly.
            if (Build.VERSION.SDK_INT >= 34) {
                PendingIntent pi = PendingIntent.getActivity(this, 7, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(launch);
            }
        } catch (Throwable t) {
            Log.w("QuavitorTile", "Failed to launch app from tile", t);
        }
    }

    @Override // android.service.quicksettings.TileService
    public final void onStartListening() {
        super.onStartListening();
        // Initialisation runs before refreshTile reads the service flags.
        QuavitorVpnService.ensureInit(this);
        refreshTile();
    }

    @Override // android.service.quicksettings.TileService
    public final void onClick() {
        super.onClick();
        // Any busy flag counts as on, so tapping while connecting cancels. The tile is drawn
        // inactive before STOP is sent, and a failed send is only logged.
        if (QuavitorVpnService.isRunning || QuavitorVpnService.isConnecting || QuavitorVpnService.isStarting || QuavitorVpnService.isReconnecting) {
            QuavitorVpnService.Companion.log("I", "Tile: stop requested");
            applyTileState(Tile.STATE_INACTIVE, null);
            // Record the user stop, cancel the watchdog, then send STOP.
            QuavitorVpnService.setUserIntentDisconnect(this);
            VpnWatchdog.cancelWatchdog(this);
            Intent stop = new Intent(this, QuavitorVpnService.class);
            stop.setAction("com.quavitor.vpn.STOP");
            try {
                startService(stop);
                return;
            } catch (Throwable t) {
                Log.w("QuavitorTile", "Failed to stop tunnel from tile", t);
                QuavitorVpnService.Companion.log("W", "Tile: stop failed (" + t.getClass().getSimpleName() + ")");
                return;
            }
        }
        // With no saved tunnel there is nothing to connect to, so the app is opened instead.
        if (QuavitorVpnService.loadSavedTunnel(this) == null) {
            QuavitorVpnService.Companion.log("I", "Tile: no saved connection, opening app");
            launchApp();
            return;
        }
        // A non-null prepare result means the VPN consent dialog must be shown, which a tile
        // cannot do, so the app is opened.
        if (VpnService.prepare(this) != null) {
            QuavitorVpnService.Companion.log("I", "Tile: consent required, opening app");
            launchApp();
            return;
        }
        QuavitorVpnService.Companion.log("I", "Tile: connect requested");
        // The tile shows connecting before the start request. If the start throws, refreshTile
        // redraws it from the real flags and the app is opened.
        applyTileState(Tile.STATE_ACTIVE, "Подключение…");
        Intent serviceIntent = new Intent(this, QuavitorVpnService.class);
        serviceIntent.setAction("com.quavitor.vpn.USER_CONNECT");
        serviceIntent.putExtra("start_source", "tile");
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannelHelper.startForegroundServiceCompat(this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Throwable t) {
            Log.w("QuavitorTile", "Failed to start tunnel from tile", t);
            QuavitorVpnService.Companion.log("W", "Tile: service start refused (" + t.getClass().getSimpleName() + "), opening app");
            refreshTile();
            launchApp();
        }
    }
}
