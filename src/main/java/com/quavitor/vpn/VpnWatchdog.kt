/*
 * Keeps a wanted VPN tunnel alive across process death by deciding, on each tick, whether to leave
 * the tunnel alone, wait, back off or ask QuavitorVpnService to reconnect. Ticks come from one
 * self-rearming AlarmManager alarm and one persisted periodic JobScheduler job, both armed by
 * scheduleWatchdog; onTick always ends by calling it again unless the watchdog was cancelled.
 * State shared between ticks lives in the watchdog preferences file: the revive streak, the
 * rolling revive budget, the last revive time and the wall-clock time of the pending alarm.
 * cancelWatchdog removes the alarm, the job and that state together.
 */
package com.quavitor.vpn

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlin.math.abs

/**
 * Process-death watchdog. An AlarmManager tick (exact and allowed while idle where
 * possible) plus a periodic JobScheduler job check whether the tunnel that should be up
 * is actually alive, and request a reconnect from QuavitorVpnService when it is not.
 *
 * Revives are limited by a rolling budget; once it is exhausted the watchdog keeps
 * ticking at a slower cadence and shows a one-time notification for the window.
 */
object VpnWatchdog {

    private const val TAG = "VpnWatchdog"
    /**
     * Must be the same in every PendingIntent built for the tick alarm, together with the receiver
     * and action, so cancelWatchdog and the pending-alarm probe match the alarm that
     * scheduleWatchdog armed.
     */
    private const val ALARM_REQUEST_CODE = 4210
    private const val JOB_ID = 4211
    /**
     * Notification id shared by showReconnectNotification and cancelNotification, so any healthy
     * tick or successful reconnect request dismisses an earlier alert.
     */
    private const val CHANNEL_ID = "quavitor_vpn_alerts"
    private const val NOTIF_ID = 2

    /**
     * Preferences this object only reads: "boot_epoch_ms" and "channel_alive_at" are never written
     * here.
     */
    private const val PREFS_NAME = "quavitor_vpn_prefs"
    /**
     * Owned by the watchdog; cancelWatchdog clears the whole file, so every key here resets to its
     * default after the user turns the tunnel off.
     */
    private const val WATCHDOG_PREFS_NAME = "quavitor_watchdog"
    private const val WATCHDOG_TICK_ACTION = "com.quavitor.vpn.WATCHDOG_TICK"

    /**
     * Period of the backup job, and also the threshold in onTick below which a job-driven tick may
     * replace a pending alarm.
     */
    private const val JOB_PERIOD_MS = 15L * 60L * 1000L
    private const val HEALTHY_ALARM_MS = 10L * 60L * 1000L
    private const val IN_FLIGHT_RECHECK_MS = 90_000L
    // No usable network: probe again later without spending the revive budget.
    private const val BACKOFF_ALARM_MS = 10L * 60L * 1000L
    private const val BUDGET_WINDOW_ALARM_MS = 30L * 60L * 1000L
    private const val DEFERRED_START_ALARM_MS = 90L * 1000L
    private const val REVIVE_RECHECK_MS = 90_000L

    // Traffic evidence younger than this counts as a live tunnel.
    private const val ALIVE_EVIDENCE_MAX_AGE_MS = 10L * 60L * 1000L
    // A revive younger than this is considered still in flight.
    private const val REVIVE_IN_FLIGHT_MS = 45_000L
    // Allowed drift between the stored boot epoch and the current one for the same boot.
    private const val BOOT_EPOCH_TOLERANCE_MS = 10_000L

    /** Extra slack when deciding whether an already pending alarm is still acceptable. */
    private const val ALARM_STORM_TOLERANCE_MS = 60_000L

    /** At most this many revives per [REVIVE_BUDGET_WINDOW_MS]. */
    private const val REVIVE_BUDGET_MAX = 6
    private const val REVIVE_BUDGET_WINDOW_MS = 6L * 60L * 60L * 1000L

    /**
     * Title and text posted when a reconnect request throws or when the revive budget is
     * exhausted.
     */
    private const val REVIVE_FAILED_TITLE = "QUAVITOR \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f"
    private const val REVIVE_FAILED_TEXT =
        "\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0430 \u043f\u0440\u043e\u043a\u0441\u0438. \u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f."

    /**
     * Release any armed watchdog: cancel the AlarmManager alarm, the JobScheduler job,
     * clear the watchdog state and dismiss its notification.
     */
    @JvmStatic
    fun cancelWatchdog(context: Context) {
        // The application context is used so the PendingIntent and preferences do not depend on
        // the caller's lifetime.
        val ctx = context.applicationContext
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_UPDATE_CURRENT returns a matching PendingIntent, creating one if none exists;
            // AlarmManager.cancel matches by intent equality, so this cancels the alarm armed by
            // scheduleWatchdog.
            val pi = PendingIntent.getBroadcast(
                ctx,
                ALARM_REQUEST_CODE,
                Intent(ctx, VpnWatchdogReceiver::class.java).apply { action = WATCHDOG_TICK_ACTION },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
            Log.i(TAG, "Alarm cancelled")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to cancel alarm: ${t.message}")
        }
        // Each cleanup step has its own try so a failure in one still lets the others and the
        // notification dismissal run.
        try {
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            js.cancel(JOB_ID)
            Log.i(TAG, "Job cancelled")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to cancel job: ${t.message}")
        }
        try {
            ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to clear watchdog state: ${t.message}")
        }
        cancelNotification(ctx)
    }

    @JvmStatic
    fun cancelNotification(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIF_ID)
        } catch (t: Throwable) {
            // Best effort.
        }
    }

    /** True when the user wants the tunnel on and a configuration is available. */
    @JvmStatic
    fun isTunnelWanted(context: Context): Boolean {
        val ctx = context.applicationContext
        // Both must hold: a desired-running flag with no saved tunnel, or a saved tunnel the user
        // switched off, counts as not wanted and makes onTick cancel the watchdog.
        return QuavitorVpnService.wasDesiredRunning(ctx) && QuavitorVpnService.loadSavedTunnel(ctx) != null
    }

    @JvmStatic
    fun showReconnectNotification(context: Context, title: String, text: String) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26; creating a channel whose id already
            // exists does not add a second one, so this runs on every post.
            if (Build.VERSION.SDK_INT >= 26) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Reconnect alerts",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                nm.createNotificationChannel(channel)
            }
            // The extra lets the launched activity tell that it was opened from the reconnect
            // alert; SINGLE_TOP reuses a top instance instead of stacking another.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("quavitor_revive", true)
            }
            val contentIntent = PendingIntent.getActivity(
                context,
                NOTIF_ID,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIF_ID, notification)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to post reconnect notification: ${t.message}")
        }
    }

    /**
     * One watchdog tick. [source] is "alarm" for AlarmManager ticks; other sources only
     * replace a still-pending alarm when it falls outside the requested delay.
     */
    @JvmStatic
    fun onTick(context: Context, source: String) {
        val ctx = context.applicationContext
        val fromAlarm = source == "alarm"
        // Alarm ticks always rearm the alarm; other sources start unforced and become forced only
        // after a revive or when the budget is exhausted.
        var force = fromAlarm
        var reschedule = false
        var nextDelayMs = 0L
        try {
            // Set inside the try so every early return below still reaches the finally block and
            // rearms with a 10 minute delay unless a branch changes it or clears the flag.
            reschedule = true
            nextDelayMs = HEALTHY_ALARM_MS
            // Runs before the service's static flags and saved tunnel are read, since every later
            // check depends on them.
            QuavitorVpnService.ensureInit(ctx)
            if (!isTunnelWanted(ctx)) {
                Log.i(TAG, "Tick: tunnel is off by user, cancelling watchdog")
                QuavitorVpnService.log("I", "Watchdog tick ($source): tunnel off by user, cancelling")
                reschedule = false
                cancelWatchdog(ctx)
                return
            }
            // Zero means no boot epoch was ever stored, which yields an unknown boot state rather
            // than a reboot.
            val bootEpochMs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("boot_epoch_ms", 0L)
            // null = unknown, false = the device rebooted since the epoch was stored.
            val sameBoot = if (bootEpochMs == 0L) null
            else abs(System.currentTimeMillis() - SystemClock.elapsedRealtime() - bootEpochMs) <= BOOT_EPOCH_TOLERANCE_MS
            // Wall time minus time since boot estimates when this boot began. Example: stored
            // 1,000,000, wall 5,000,000, elapsed 3,995,000 gives 1,005,000, off by 5,000 and
            // within the 10,000 tolerance, so same boot. Only a known reboot with autostart off
            // stops the watchdog; an unknown state carries on.
            if (sameBoot == false && !QuavitorVpnService.isBootAutostartEnabled(ctx)) {
                Log.i(TAG, "Tick: device rebooted and boot autostart is off \u2014 cancelling watchdog")
                QuavitorVpnService.log(
                    "I",
                    "Watchdog tick ($source): \u0431\u044b\u043b \u0440\u0435\u0431\u0443\u0442, \u0430\u0432\u0442\u043e\u0437\u0430\u043f\u0443\u0441\u043a \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d \u2014 \u0441\u043d\u0438\u043c\u0430\u0435\u043c watchdog"
                )
                reschedule = false
                cancelWatchdog(ctx)
                return
            }

            val now = System.currentTimeMillis()
            // The larger of the persisted and in-memory timestamps is used, so evidence survives a
            // process restart and the fresher in-process value wins when both exist.
            val lastAliveAt = maxOf(
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("channel_alive_at", 0L),
                QuavitorVpnService.channelAliveAt
            )
            val hasEvidence = lastAliveAt > 0L
            val recentlyAlive = hasEvidence && now - lastAliveAt <= ALIVE_EVIDENCE_MAX_AGE_MS
            val supervisorStartedAt = QuavitorVpnService.supervisorStartedAt
            // -1 marks a supervisor that never started; the age only appears in the log.
            val supervisorAgeMs = if (supervisorStartedAt <= 0L) -1L
            else SystemClock.elapsedRealtime() - supervisorStartedAt

            // An idle or non-interactive device is not expected to carry traffic.
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // An idle or screen-off device counts as not awake. Otherwise the running service
            // decides whether the network has settled; with no service instance the device counts
            // as awake.
            val awake = if (pm != null && (pm.isDeviceIdleMode || !pm.isInteractive)) false
            else QuavitorVpnService.instance?.isNetworkSettled() ?: true

            // A zombie is a tunnel flagged running, not starting or reconnecting, with no traffic
            // in the last 10 minutes while the device is awake. isRetrying does not exclude it
            // here, but it does count as alive in the check below.
            val zombie = QuavitorVpnService.isRunning && !QuavitorVpnService.isStarting &&
                !QuavitorVpnService.isReconnecting && !recentlyAlive && awake

            // Because not awake also rules out zombie, a running tunnel on a sleeping device takes
            // the alive branch and is kept instead of revived.
            if (!recentlyAlive && !awake) {
                QuavitorVpnService.log(
                    "I",
                    "Watchdog tick ($source): \u0441\u043e\u043d \u0438\u043b\u0438 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0441\u0435\u0442\u0438 \u043f\u043e\u0441\u043b\u0435 \u043f\u0440\u043e\u0431\u0443\u0436\u0434\u0435\u043d\u0438\u044f, \u0432\u043e\u0437\u0440\u0430\u0441\u0442 \u0441\u0443\u043f\u0435\u0440\u0432\u0438\u0437\u043e\u0440\u0430 " +
                        supervisorAgeMs +
                        "\u043c\u0441 \u2014 VPN \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442\u0441\u044f"
                )
            }

            val evidenceAgeMs = if (hasEvidence) now - lastAliveAt else -1L

            // Any active service state except a zombie means nothing to revive; only a stopped
            // service or a zombie falls through to the revive checks.
            if (!zombie && (QuavitorVpnService.isRunning || QuavitorVpnService.isStarting ||
                    QuavitorVpnService.isReconnecting || QuavitorVpnService.isRetrying)
            ) {
                Log.i(TAG, "Tick: tunnel alive")
                QuavitorVpnService.log(
                    "I",
                    "Watchdog tick ($source): alive running=${QuavitorVpnService.isRunning}" +
                        " starting=${QuavitorVpnService.isStarting}" +
                        " retrying=${QuavitorVpnService.isRetrying}" +
                        " evidenceAgeMs=$evidenceAgeMs"
                )
                cancelNotification(ctx)
                // Only running plus fresh traffic clears the streak and the budget and restarts
                // the window at now; starting or reconnecting is rechecked in 90 seconds, and any
                // other case in 10 minutes.
                if (QuavitorVpnService.isRunning && recentlyAlive) {
                    // Confirmed healthy: reset the revive streak and budget.
                    ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putInt("reviveStreak", 0)
                        .putInt("reviveBudgetUsed", 0)
                        .putLong("reviveBudgetWindowAt", now)
                        .apply()
                    nextDelayMs = HEALTHY_ALARM_MS
                } else if (QuavitorVpnService.isStarting || QuavitorVpnService.isReconnecting) {
                    nextDelayMs = DEFERRED_START_ALARM_MS
                } else {
                    nextDelayMs = HEALTHY_ALARM_MS
                }
                // force is still the alarm flag here, so a job tick on a healthy tunnel keeps a
                // pending alarm within the tolerance window.
                return
            }

            if (zombie) {
                Log.w(TAG, "Tick: tunnel is running but has no confirmed traffic")
                QuavitorVpnService.log(
                    "W",
                    "Watchdog tick ($source): \u0442\u0443\u043d\u043d\u0435\u043b\u044c \u0447\u0438\u0441\u043b\u0438\u0442\u0441\u044f \u0436\u0438\u0432\u044b\u043c, \u043d\u043e " +
                        evidenceAgeMs +
                        "\u043c\u0441 \u043d\u0438 \u0442\u0440\u0430\u0444\u0438\u043a\u0430 \u043d\u0430\u0441\u043a\u0432\u043e\u0437\u044c, \u043d\u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 \u043b\u0435\u0441\u0442\u043d\u0438\u0446\u044b (health=" +
                        QuavitorVpnService.tunnelHealth +
                        ") \u2014 \u0441\u0447\u0438\u0442\u0430\u0435\u043c \u043c\u0451\u0440\u0442\u0432\u044b\u043c"
                )
            }

            val lastReviveAt = ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("lastReviveAt", 0L)
            // The non-negative check ignores a lastReviveAt in the future, as after the clock
            // moves back, so it cannot block revives. A revive 30 seconds ago is in flight and is
            // rechecked in 90 seconds; one 50 seconds ago is not.
            val sinceRevive = now - lastReviveAt
            if (lastReviveAt > 0L && sinceRevive >= 0L && sinceRevive < REVIVE_IN_FLIGHT_MS) {
                Log.i(TAG, "Tick: tunnel down, a revive is still in flight")
                QuavitorVpnService.log("I", "Watchdog tick ($source): revive already in flight, skipping")
                nextDelayMs = IN_FLIGHT_RECHECK_MS
                return
            }

            // Checked before the budget so ticks without a network back off for 10 minutes without
            // spending a revive.
            if (QuavitorVpnService.findUsableNetwork(ctx, false, 0L) == null) {
                Log.i(TAG, "Tick: no usable network, skipping revive")
                QuavitorVpnService.log(
                    "I",
                    "Watchdog tick ($source): \u0441\u0435\u0442\u0438 \u043d\u0435\u0442 \u2014 \u043f\u043e\u0434\u044a\u0451\u043c \u0431\u0435\u0441\u0441\u043c\u044b\u0441\u043b\u0435\u043d\u0435\u043d, \u0431\u044e\u0434\u0436\u0435\u0442 \u043d\u0435 \u0442\u0440\u0430\u0442\u0438\u043c"
                )
                nextDelayMs = BACKOFF_ALARM_MS
                return
            }

            var budgetWindowAt = ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("reviveBudgetWindowAt", 0L)
            var budgetUsed = ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("reviveBudgetUsed", 0)
            // Start a new budget window when none exists, it expired, or the clock went back.
            if (budgetWindowAt == 0L || now - budgetWindowAt > REVIVE_BUDGET_WINDOW_MS || now < budgetWindowAt) {
                budgetWindowAt = now
                budgetUsed = 0
            }
            // Exhausted budget: no reconnect is requested, the alarm is forced to 30 minutes so
            // ticks keep checking whether the window has rolled.
            if (budgetUsed >= REVIVE_BUDGET_MAX) {
                Log.w(TAG, "Tick: revive budget exhausted, switching to degraded mode")
                QuavitorVpnService.log(
                    "W",
                    "Watchdog tick ($source): \u0431\u044e\u0434\u0436\u0435\u0442 \u0440\u0435\u0430\u043d\u0438\u043c\u0430\u0446\u0438\u0439 \u0438\u0441\u0447\u0435\u0440\u043f\u0430\u043d (" +
                        budgetUsed + " \u0437\u0430 " + (now - budgetWindowAt) +
                        "\u043c\u0441) \u2014 \u0434\u0435\u0433\u0440\u0430\u0434\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c, \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u043f\u043e\u043f\u044b\u0442\u043a\u0430 \u043f\u043e\u0441\u043b\u0435 \u043e\u043a\u043d\u0430 \u0431\u044e\u0434\u0436\u0435\u0442\u0430"
                )
                force = true
                nextDelayMs = BUDGET_WINDOW_ALARM_MS
                // Notify once per budget window.
                if (ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE)
                        .getLong("reviveBudgetNotifiedAt", 0L) < budgetWindowAt
                ) {
                    ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putLong("reviveBudgetNotifiedAt", now)
                        .apply()
                    showReconnectNotification(ctx, REVIVE_FAILED_TITLE, REVIVE_FAILED_TEXT)
                }
                return
            }

            // The streak only grows here and is reset only by a confirmed healthy tick, so it
            // counts revives since the last proven traffic.
            val streak = ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("reviveStreak", 0) + 1
            // The revive is recorded before the reconnect request so that the in-flight guard and
            // the budget both count it even if the request fails or the process dies during it.
            val editor = ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("lastReviveAt", now)
                .putInt("reviveStreak", streak)
            val newBudgetUsed = budgetUsed + 1
            editor.putInt("reviveBudgetUsed", newBudgetUsed)
                .putLong("reviveBudgetWindowAt", budgetWindowAt)
                .apply()
            Log.w(TAG, "Tick: tunnel is down while it should be up \u2014 reviving")
            QuavitorVpnService.log(
                "W",
                "Watchdog tick ($source): \u043f\u043e\u0434\u044a\u0451\u043c \u0442\u0443\u043d\u043d\u0435\u043b\u044f, \u043f\u0440\u0438\u0447\u0438\u043d\u0430=" +
                    (if (zombie) "\u0437\u043e\u043c\u0431\u0438"
                    else "\u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u043d\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d") +
                    " streak=" + streak +
                    " \u0431\u044e\u0434\u0436\u0435\u0442=" + newBudgetUsed + "/" + REVIVE_BUDGET_MAX
            )
            // A zombie asks for a fresh reconnect, while a stopped service does not.
            requestReconnect(ctx, zombie)
            force = true
            // The first two revives of a streak are rechecked in 90 seconds; from the third on the
            // check waits 10 minutes.
            nextDelayMs = if (streak <= 2) REVIVE_RECHECK_MS else HEALTHY_ALARM_MS
        } catch (t: Throwable) {
            Log.e(TAG, "Watchdog tick ($source) failed: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            if (reschedule) {
                // The alarm is replaced when the tick came from the alarm itself or when a forced
                // delay is shorter than the job period. Example: a job tick that revives with
                // streak 1 asks for 90 seconds, under 15 minutes, so it forces; a job tick with
                // the budget exhausted asks for 30 minutes and does not.
                scheduleWatchdog(ctx, force && (source == "alarm" || nextDelayMs < JOB_PERIOD_MS), nextDelayMs)
            }
        }
    }

    /** Ask QuavitorVpnService to reconnect; on failure show the reconnect notification. */
    @JvmStatic
    fun requestReconnect(context: Context, forceFresh: Boolean) {
        // Routed to the service as a reconnect action; the extras tell it the watchdog started it
        // and whether to rebuild from scratch.
        val intent = Intent(context, QuavitorVpnService::class.java).apply {
            action = "com.quavitor.vpn.RECONNECT"
            putExtra("start_source", "watchdog")
            putExtra("force_fresh", forceFresh)
        }
        try {
            // From API 26 a background start must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            QuavitorVpnService.log("I", "Watchdog: reconnect requested")
            // A request that was accepted clears any earlier failure alert; a thrown start posts
            // the alert instead.
            cancelNotification(context)
        } catch (t: Throwable) {
            Log.e(TAG, "Watchdog revive failed: ${t.javaClass.simpleName}: ${t.message}")
            QuavitorVpnService.log("E", "Watchdog revive failed: " + t.javaClass.simpleName)
            showReconnectNotification(context, REVIVE_FAILED_TITLE, REVIVE_FAILED_TEXT)
        }
    }

    /**
     * Arm the next alarm tick in [delayMs] and make sure the periodic job exists. Unless
     * [force] is set, a still pending alarm that fires close enough to the requested time
     * is kept.
     */
    @JvmStatic
    fun scheduleWatchdog(context: Context, force: Boolean, delayMs: Long) {
        val ctx = context.applicationContext
        try {
            val now = System.currentTimeMillis()
            var keepPendingAlarm = false
            if (!force) {
                val alarmAt = ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE)
                    .getLong("alarmAt", 0L)
                // Keep window: the pending alarm may be up to delayMs overdue or up to delayMs
                // plus 60 seconds away. With a 10 minute delay, an alarm 5 minutes ahead is kept,
                // but only if its PendingIntent still exists.
                val remainingMs = alarmAt - now
                if (alarmAt > 0L && remainingMs <= ALARM_STORM_TOLERANCE_MS + delayMs && remainingMs >= -delayMs) {
                    try {
                        // FLAG_NO_CREATE returns null rather than creating one when no matching
                        // PendingIntent exists, so this probes without arming anything.
                        keepPendingAlarm = PendingIntent.getBroadcast(
                            ctx,
                            ALARM_REQUEST_CODE,
                            Intent(ctx, VpnWatchdogReceiver::class.java).apply { action = WATCHDOG_TICK_ACTION },
                            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                        ) != null
                    } catch (t: Throwable) {
                        Log.w(TAG, "Failed to probe pending alarm: ${t.message}")
                    }
                }
            }
            if (!keepPendingAlarm) {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val pi = PendingIntent.getBroadcast(
                    ctx,
                    ALARM_REQUEST_CODE,
                    Intent(ctx, VpnWatchdogReceiver::class.java).apply { action = WATCHDOG_TICK_ACTION },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The trigger uses elapsed time since boot, which keeps counting in deep sleep and
                // ignores wall-clock changes, while alarmAt below is saved in wall time for the
                // keep-window check.
                val triggerAt = SystemClock.elapsedRealtime() + delayMs
                try {
                    // From API 31 exact alarms need permission; without it the inexact while-idle
                    // alarm is used, and a SecurityException takes the same path.
                    if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
                        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                    }
                } catch (e: SecurityException) {
                    Log.w(TAG, "Exact alarm denied, falling back to inexact: ${e.message}")
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                }
                ctx.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putLong("alarmAt", now + delayMs)
                    .apply()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to schedule alarm: ${t.message}")
        }
        try {
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // An existing job with no network requirement is kept; a job with any network type set
            // is cancelled and rebuilt. If reading the type throws, the function returns and
            // leaves the existing job as it is.
            val pendingJob = js.getPendingJob(JOB_ID)
            if (pendingJob != null) {
                val noNetworkConstraint = try {
                    pendingJob.networkType == JobInfo.NETWORK_TYPE_NONE
                } catch (t: Throwable) {
                    return
                }
                if (noNetworkConstraint) return
                Log.i(TAG, "Watchdog job has a stale network constraint \u2014 rescheduling")
                js.cancel(JOB_ID)
            }
            // Persisted so the job survives reboot; with no network constraint set, it can run
            // while the device is offline.
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(ctx, VpnWatchdogJobService::class.java))
                    .setPersisted(true)
                    .setPeriodic(JOB_PERIOD_MS)
                    .build()
            )
            Log.i(TAG, "Watchdog job scheduled")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to schedule job: ${t.message}")
        }
    }
}
