/*
 * Bridges the app's web UI to the Android tunnel service, to system settings screens and to stored
 * preferences through Tauri commands. Most commands read static state on QuavitorVpnService, write
 * the "quavitor_vpn_prefs" shared preferences, or send START, STOP or RECONNECT intents to the
 * service. Connecting follows a fixed path: parse the arguments, mark the call as starting, get
 * VPN consent, start the service, then hand the Invoke to a TunnelStatusWaiter thread that answers
 * later. The companion's starting flag is shared with getState, which expires it after 90 seconds.
 * Slow work such as icon rendering, update downloads and manual rung switches runs on separate
 * threads.
 */
package com.quavitor.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log

import androidx.activity.result.ActivityResult

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import compat.NotificationChannelHelper
import logging.FailureLogger

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every command either resolves or rejects its Invoke directly, or passes it to a consent callback
 * or a worker thread that answers it. Because of this, a command method can return before the
 * JavaScript caller gets a reply.
 */
@TauriPlugin
class VpnPlugin(val activity: Activity) : Plugin(activity) {

    companion object {
        // Момент входа в «подключение…»; getState сбрасывает флаг через 90 с.
        @Volatile
        var startingSince: Long = 0L
        // Set while a connect request is in flight so the UI can show a
        // "connecting" state.
        @Volatile
        var starting = false
            /**
             * The private setter makes setStarting the only writer, so starting and startingSince
             * always change together.
             */
            private set

        /**
         * Records the entry time from elapsedRealtime, which is monotonic and keeps counting
         * through deep sleep, so wall-clock changes cannot move the 90 s expiry in getState. For
         * example, a flag set at 1,000,000 ms is cleared by a poll at 1,095,000 ms, because 95,000
         * is greater than 90,000. Setting false stores 0.
         */
        fun setStarting(value: Boolean) {
            starting = value
            startingSince = if (value) android.os.SystemClock.elapsedRealtime() else 0L
        }

        /** Дружелюбное имя устройства для UI подсказок. */
        fun getDeviceName(): String {
            // Manufacturer wins over brand. Both are trimmed, so a value made only of spaces
            // counts as empty. If both are empty, the localized generic word is returned.
            val manufacturer = (Build.MANUFACTURER ?: "").trim()
            val brand = (Build.BRAND ?: "").trim()
            return when {
                manufacturer.isNotEmpty() -> manufacturer
                brand.isNotEmpty() -> brand
                else -> "устройство"
            }
        }

        /** Иконки в списке приложений рисуем уменьшенными, 96 px. */
        private const val ICON_SIZE = 96

        /**
         * Draws any drawable into a fixed 96×96 ARGB bitmap, whatever its intrinsic size, and
         * returns it as a PNG data URL that the web UI can use directly as an image source. PNG is
         * lossless, so the quality argument of 100 has no effect. NO_WRAP keeps line breaks out of
         * the base64 text, which a data URL cannot contain.
         */
        @JvmStatic fun drawableToDataUrl(drawable: Drawable): String {
            val bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
            drawable.draw(canvas)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // Recycling is safe here because compress has already copied the pixels into the byte
            // stream.
            bitmap.recycle()
            val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            return "data:image/png;base64,$base64"
        }

        // vendor сравнивается с lowercase MANUFACTURER и BRAND устройства; кандидаты
        // перебираются по порядку до первого, который резолвится на устройстве.
        val oemAutostartCandidates: List<AutostartCandidate> = listOf(
            // Huawei / Honor.
            AutostartCandidate(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "Запуск приложений → NORVIK → выключите «Автоматически», включите все три переключателя",
                listOf("huawei", "honor")
            ),
            AutostartCandidate(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                "Запуск приложений → NORVIK → разрешите автозапуск и работу в фоне",
                listOf("huawei", "honor")
            ),
            AutostartCandidate(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity",
                "Защищённые приложения → включите NORVIK",
                listOf("huawei", "honor")
            ),
            AutostartCandidate(
                "com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "Запуск приложений → NORVIK → выключите «Автоматически», включите все три переключателя",
                listOf("honor", "hihonor")
            ),
            // Xiaomi / Redmi / POCO.
            AutostartCandidate(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
                "Автозапуск → включите NORVIK",
                listOf("xiaomi", "redmi", "poco")
            ),
            // OPPO / realme / OnePlus: активити автозапуска в разных пакетах.
            AutostartCandidate(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "Автозапуск → включите NORVIK",
                listOf("oppo", "realme", "oneplus")
            ),
            AutostartCandidate(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity",
                "Автозапуск → включите NORVIK",
                listOf("oppo", "realme", "oneplus")
            ),
            AutostartCandidate(
                "com.oplus.safecenter",
                "com.oplus.safecenter.permission.startup.StartupAppListActivity",
                "Автозапуск → включите NORVIK",
                listOf("oppo", "realme", "oneplus")
            ),
            AutostartCandidate(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity",
                "Автозапуск → включите NORVIK",
                listOf("oppo", "realme", "oneplus")
            ),
            // vivo / iQOO.
            AutostartCandidate(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                "Запуск в фоне → включите NORVIK",
                listOf("vivo", "iqoo")
            ),
            AutostartCandidate(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                "Запуск в фоне → включите NORVIK",
                listOf("vivo", "iqoo")
            ),
            AutostartCandidate(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                "Белый список фоновой работы → добавьте NORVIK",
                listOf("vivo", "iqoo")
            ),
            // Samsung: экран батареи со списком спящих приложений.
            AutostartCandidate(
                "com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity",
                "Батарея → Ограничения фоновой работы → уберите NORVIK из спящих приложений",
                listOf("samsung")
            ),
            AutostartCandidate(
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity",
                "Батарея → Ограничения фоновой работы → уберите NORVIK из спящих приложений",
                listOf("samsung")
            ),
            AutostartCandidate(
                "com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity",
                "Автозапуск → включите NORVIK",
                listOf("letv")
            ),
            AutostartCandidate(
                "com.asus.mobilemanager",
                "com.asus.mobilemanager.autostart.AutoStartActivity",
                "Автозапуск → включите NORVIK",
                listOf("asus")
            ),
            AutostartCandidate(
                "com.transsion.phonemanager",
                "com.itel.autobootmanager.activity.AutoBootMgrActivity",
                "Автозапуск → включите NORVIK",
                listOf("tecno", "infinix", "itel")
            )
        )
    }

    // Connect arguments kept while the system VPN consent dialog is shown.
    var pendingConnect: ConnectArgs? = null

    /**
     * Makes the service's static setup ready as soon as the plugin exists, before any command
     * reads its state. getLogs and clearLogs call ensureInit again before they touch the log
     * fields.
     */
    init {
        QuavitorVpnService.ensureInit(activity)
    }

    @Command
    fun connect(invoke: Invoke) {
        val args = invoke.parseArgs(ConnectArgs::class.java)
        // The flag is set before anything can fail, so a getState poll during the consent dialog
        // reports connecting. Every failure branch below sets it back to false.
        setStarting(true)

        // Request VPN permission first. The result of the system consent
        // dialog arrives in vpnPermissionResult, which replies to the caller.
        val consentIntent = try {
            // VpnService.prepare returns null when this app already holds VPN consent. Otherwise
            // it returns the system dialog intent. It can also throw, and that case is turned into
            // a rejection.
            VpnService.prepare(activity)
        } catch (e: Throwable) {
            setStarting(false)
            Log.e("VpnPlugin", "VpnService.prepare failed", e)
            invoke.reject("Не удалось запросить разрешение на подключение: ${e.message}")
            return
        }

        if (consentIntent != null) {
            // The activity callback receives only the Invoke and the result, so the connect
            // arguments are stored on the plugin until vpnPermissionResult reads them.
            pendingConnect = args
            try {
                // The string must match the name of the @ActivityCallback method below. If either
                // one is renamed alone, the consent result never reaches the handler.
                startActivityForResult(invoke, consentIntent, "vpnPermissionResult")
            } catch (e: Throwable) {
                setStarting(false)
                pendingConnect = null
                Log.e("VpnPlugin", "Failed to launch the VPN consent dialog", e)
                invoke.reject("Не удалось открыть диалог разрешения VPN: ${e.message}")
            }
            // The Invoke now belongs to the consent callback, so connect returns without answering
            // it.
            return
        }

        // Permission already granted — start now and wait for the tunnel off
        // the plugin thread.
        try {
            startVpnService(args)
        } catch (e: Throwable) {
            setStarting(false)
            Log.e("VpnPlugin", "Failed to start the VPN service", e)
            invoke.reject("Не удалось запустить сервис подключения: ${e.message}")
            return
        }
        // The reply to the caller comes from the waiter thread. connect itself returns at once, so
        // the plugin thread is never blocked while the tunnel comes up.
        Thread(TunnelStatusWaiter(invoke, 1)).start()
    }

    @ActivityCallback
    private fun vpnPermissionResult(invoke: Invoke, result: ActivityResult) {
        // Any result other than RESULT_OK, including the user dismissing the dialog, takes the
        // rejection path at the end.
        if (result.resultCode == Activity.RESULT_OK) {
            val started = try {
                // Any exception from startVpnService becomes started = false, so the failure is
                // rejected instead of escaping the callback.
                pendingConnect?.let { startVpnService(it) }
                true
            } catch (e: Throwable) {
                Log.e("VpnPlugin", "Failed to start the VPN service after consent", e)
                false
            }
            // The stored arguments are cleared on both outcomes before replying, so a later
            // connect cannot reuse arguments from an earlier attempt.
            pendingConnect = null
            if (!started) {
                setStarting(false)
                invoke.reject("Не удалось запустить сервис подключения")
                return
            }
            Thread(TunnelStatusWaiter(invoke, 1)).start()
            return
        }
        // Denied or cancelled consent clears the connecting flag and the stored arguments, then
        // rejects with a no-permission message.
        setStarting(false)
        pendingConnect = null
        invoke.reject("Нет разрешения на подключение")
    }

    /**
     * Turns ConnectArgs into extras on a START intent. Missing optional values fall back as
     * follows: domain and name fall back to host, and every other optional string falls back to an
     * empty string. For example, host "h" with a null domain sends domain "h". The port and via_ru
     * values are copied as they are.
     */
    fun startVpnService(args: ConnectArgs) {
        val ctx = activity
        val intent = Intent(ctx, QuavitorVpnService::class.java)
        intent.action = "com.quavitor.vpn.START"
        intent.putExtra("host", args.host)
        intent.putExtra("domain", args.domain ?: args.host)
        intent.putExtra("port", args.port)
        intent.putExtra("uuid", args.uuid)
        intent.putExtra("name", args.name ?: args.host)
        intent.putExtra("connect_config", args.connectConfig ?: "")
        intent.putExtra("config_source", args.configSource ?: "")
        intent.putExtra("auth_token", args.authToken ?: "")
        intent.putExtra("via_ru", args.viaRu)
        intent.putExtra("config_rev", args.configRev ?: "")
        intent.putExtra("device_uid", args.deviceUid ?: "")
        // The waiter must not take an earlier start's failure for this one's.
        QuavitorVpnService.startupError = null
        NotificationChannelHelper.startForegroundServiceCompat(ctx, intent)
    }

    @Command
    fun disconnect(invoke: Invoke) {
        // The connecting flag is cleared first, so a poll that comes in during teardown does not
        // report a connect in progress.
        setStarting(false)
        val context = activity

        // The user turned the tunnel off explicitly — persist that intent.
        QuavitorVpnService.setUserIntentDisconnect(context)
        // The persisted user intent and the watchdog cancel are both done before the stop is sent,
        // so that state is already settled when the service goes down.
        VpnWatchdog.cancelWatchdog(context)

        val stopIntent = Intent(context, QuavitorVpnService::class.java).apply {
            action = "com.quavitor.vpn.STOP"
        }
        try {
            // The stop is sent as an intent with the STOP action. Only if sending it throws does
            // the code fall back to calling stopVpn on the live instance. If no instance exists,
            // that fallback does nothing.
            context.startService(stopIntent)
        } catch (e: Throwable) {
            // Fallback: stop the running service instance directly.
            Log.w("VpnPlugin", "Error sending stop intent", e)
            try {
                QuavitorVpnService.instance?.stopVpn()
            } catch (e2: Throwable) {
                Log.w("VpnPlugin", "Direct stopVpn fallback failed", e2)
            }
        }
        // Wait for teardown off the plugin thread.
        Thread(TunnelStatusWaiter(invoke, 0)).start()
    }

    @Command
    fun getState(invoke: Invoke) {
        // running is read once, so every field below that depends on it is built from the same
        // value, even if the service changes state during this call.
        val running = QuavitorVpnService.isRunning
        var isStarting: Boolean
        // Any of the service's connecting, native-dead or auth-dead flags forces starting to true.
        // Only when all three are false does the plugin's own flag decide, and it expires 90 s
        // after setStarting(true). For example, a flag set 30 s ago reports true, while one set
        // 100 s ago is cleared and reports false.
        if (!QuavitorVpnService.isConnecting && !QuavitorVpnService.isNativeDead && !QuavitorVpnService.isAuthDead) {
            isStarting = false
            if (starting) {
                // Брошенное «Подключение…» сбрасывается через 90 с.
                if (SystemClock.elapsedRealtime() - startingSince > 90_000L) {
                    setStarting(false)
                } else {
                    isStarting = true
                }
            }
        } else {
            isStarting = true
        }
        val since = QuavitorVpnService.connectedSinceMs
        val obj = JSObject().apply {
            put("running", running)
            put("starting", isStarting)
            if (running) {
                // Health and the switch note are reported only while the tunnel is running.
                // Otherwise both keys are present with JSON null values.
                put("health", QuavitorVpnService.tunnelHealth)
                // Свежее событие сессии (не старше 45 с) отдаётся вместе с состоянием.
                val note = QuavitorVpnService.switchNote
                // The note uses wall-clock time, unlike startingSince. A note stamped at atMs = T
                // is sent at T + 30,000 but becomes null at T + 50,000, because 50,000 is not
                // below 45,000.
                put(
                    "switchNote",
                    if (note != null && System.currentTimeMillis() - note.atMs < 45_000L) {
                        // One UI string per SwitchNoteKind constant; a new constant needs a branch here.
                        val kind = when (note.kind) {
                            SwitchNoteKind.DEGRADED -> "degraded"
                            SwitchNoteKind.STALLED -> "stalled"
                            SwitchNoteKind.SILENT -> "silent"
                            SwitchNoteKind.RETURNED -> "returned"
                            SwitchNoteKind.DNS -> "dns"
                        }
                        // The payload carries the kind string, the loss percentage, the minutes
                        // value and the note's rendered message text.
                        JSONObject()
                            .put("kind", kind)
                            .put("lossPct", note.lossPct)
                            .put("minutes", note.minutes)
                            .put("text", note.message())
                    } else {
                        // JSONObject.NULL keeps the key in the output with a null value, instead
                        // of leaving it out.
                        JSONObject.NULL
                    }
                )
            } else {
                put("health", JSONObject.NULL)
                put("switchNote", JSONObject.NULL)
            }
            // A zero connectedSinceMs means no session start is recorded, so both fields are null.
            // coerceAtLeast(0) keeps uptime from going negative if the wall clock steps back. For
            // example, since = 10,000 and now = 9,000 gives 0.
            if (running && since > 0L) {
                put("sessionSince", since)
                put("uptimeMs", (System.currentTimeMillis() - since).coerceAtLeast(0L))
            } else {
                put("sessionSince", JSONObject.NULL)
                put("uptimeMs", JSONObject.NULL)
            }
            put("reconnects", QuavitorVpnService.reconnectCount)
            // alwaysOn and desired are read through the service's helpers using the activity
            // context. They are reported whether or not the tunnel is running.
            put("alwaysOn", QuavitorVpnService.isAlwaysOnRequested(activity))
            put("desired", QuavitorVpnService.wasDesiredRunning(activity))
            val err = QuavitorVpnService.lastError
            // The last error is shown only while stopped, so an old failure does not appear next
            // to a working tunnel.
            if (err != null && !running) {
                put("lastError", err)
            } else {
                put("lastError", JSONObject.NULL)
            }
        }
        invoke.resolve(obj)
    }

    /** Мгновенный снимок ядра для диагностики. */
    @Command
    fun getDiagnostics(invoke: Invoke) {
        val svc = QuavitorVpnService.instance
        // Without a service instance, the snapshot is an empty string rather than null, so the
        // caller always gets a string.
        val snap = if (svc != null) {
            var raw: String? = null
            try {
                // A null core gives a null json, which leaves raw null, and the method then
                // returns an empty string.
                val json = svc.core?.snapshot(android.os.SystemClock.elapsedRealtime())
                if (json != null) {
                    val snapshot = JSONObject(json)
                    val rungs = snapshot.optJSONArray("rungs")
                    if (rungs != null) {
                        val paths = svc.rungPaths
                        // Each rung object from the core snapshot is given three more fields:
                        // direct, via and exit, which come from the service's directRungs and
                        // rungPaths. For example, rung 2 in directRungs with no path at index 2
                        // gets direct true and JSON null via and exit. A missing rung number reads
                        // as -1, and getOrNull(-1) returns null.
                        for (i in 0 until rungs.length()) {
                            val rung = rungs.getJSONObject(i)
                            val n = rung.optInt("rung", -1)
                            rung.put("direct", n in svc.directRungs)
                            val path = paths.getOrNull(n)
                            rung.put("via", path?.transport ?: JSONObject.NULL)
                            rung.put("exit", path?.exit ?: JSONObject.NULL)
                        }
                    }
                    // Текущая фаза ручного выбора варианта.
                    snapshot.put("manual_phase", svc.manualPhase ?: JSONObject.NULL)
                    raw = snapshot.toString()
                }
            } catch (e: Throwable) {
                // raw is set only after all the enrichment has finished, so an exception anywhere
                // in the snapshot work returns an empty string instead of a half-built one.
                FailureLogger.log(e, StringBuilder("снимок для диагностики не собрался: "), "W")
            }
            raw ?: ""
        } else {
            ""
        }
        invoke.resolve(JSObject().apply { put("snapshot", snap) })
    }

    @Command
    fun setManualRung(invoke: Invoke) {
        val rung = invoke.parseArgs(ManualRungArgs::class.java).rung
        // Отрицательный номер снимает ручной выбор.
        val pinned: Int? = if (rung < 0) null else rung
        val svc = QuavitorVpnService.instance
        // With no running service, nothing is stored and the call still resolves. The pin is held
        // only on the live service instance.
        if (svc != null) {
            svc.manualRung = pinned
            // Each call increments the counter and hands the new value to its switcher thread, so
            // every switch request carries its own number.
            val generation = svc.manualGeneration.incrementAndGet()
            val payload = JSONObject().put("rung", pinned ?: JSONObject.NULL)
            // Both pinning and unpinning are recorded as a ManualPin observation. Its rung field
            // is null when the pin is cleared.
            svc.recordObservations(arrayOf(CoreObservations.wrapNamed("ManualPin", payload)))
            // Clearing the pin resets manualPhase and releases autoSelectWakeup, with no thread
            // started. Setting a pin marks the phase as "switching" and starts a switcher.
            if (pinned == null) {
                svc.manualPhase = null
                QuavitorVpnService.log(
                    "I",
                    "Ручной выбор снят — авто-подбор варианта снова включён"
                )
                svc.autoSelectWakeup.release()
            } else {
                svc.manualPhase = "switching"
                QuavitorVpnService.log(
                    "I",
                    "Ручной выбор варианта: $pinned (авто-подбор выключен) — переключаю сразу"
                )
                // The current rung and the rung count are read here and passed to the switcher as
                // plain values.
                val currentRung = svc.rung
                val rungCount = svc.rungCount
                val thread = Thread(
                    ManualRungSwitcher(svc, pinned, generation, currentRung, rungCount),
                    "manual-rung"
                )
                // As a daemon thread, the switcher does not keep the Java runtime from exiting.
                thread.isDaemon = true
                thread.start()
            }
        }
        // The call resolves immediately, without waiting for the switch to finish. The UI can
        // follow progress through manual_phase in getDiagnostics.
        invoke.resolve()
    }

    @Command
    fun isRunning(invoke: Invoke) {
        val obj = JSObject().apply {
            put("running", QuavitorVpnService.isRunning)
            // since is the raw connectedSinceMs value. Unlike in getState, it is sent even when it
            // is 0 or the tunnel is down.
            put("since", QuavitorVpnService.connectedSinceMs)
        }
        invoke.resolve(obj)
    }

    @Command
    fun getTunnelTraffic(invoke: Invoke) {
        // The counters cover every socket owned by this app's uid, not only tunnelled traffic.
        // UNSUPPORTED and any other negative value are reported as 0.
        val uid = android.os.Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        val obj = JSObject().apply {
            put("rx", if (rx == TrafficStats.UNSUPPORTED.toLong() || rx < 0) 0L else rx)
            put("tx", if (tx == TrafficStats.UNSUPPORTED.toLong() || tx < 0) 0L else tx)
        }
        invoke.resolve(obj)
    }

    @Command
    fun isTv(invoke: Invoke) {
        val pm = activity.packageManager
        // FEATURE_LEANBACK is the system feature that marks TV-style devices.
        val tv = pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
        invoke.resolve(JSObject().apply { put("tv", tv) })
    }

    @Command
    fun getPendingTileConnect(invoke: Invoke) {
        // Reading also clears the flag, so only the first call after a tile request reports
        // pending as true.
        val requested = MainActivity.tileConnectRequested
        if (requested) {
            MainActivity.tileConnectRequested = false
        }

        invoke.resolve(JSObject().apply {
            put("pending", requested)
        })
    }

    @Command
    fun clearIntent(invoke: Invoke) {
        val context = activity
        try {
            // Unlike disconnect, this clears only the stored intent, the always-on preference and
            // the watchdog. No stop intent is sent, so a tunnel that is already running keeps
            // running.
            QuavitorVpnService.setDesiredRunning(context, false)
            context.getSharedPreferences("quavitor_vpn_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("system_always_on", false).apply()
            VpnWatchdog.cancelWatchdog(context)
            QuavitorVpnService.log("I", "User intent cleared from UI")
            invoke.resolve(JSObject().apply { put("desired", false) })
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to clear intent", e)
            invoke.reject("Failed to clear intent: ${e.message}")
        }
    }

    @Command
    fun getPendingDeepLink(invoke: Invoke) {
        // The link is returned once and then cleared, so a repeat call does not handle the same
        // link twice.
        val pending = MainActivity.pendingDeepLink

        invoke.resolve(JSObject().apply {
            put("url", pending)
            if (pending != null) {
                MainActivity.pendingDeepLink = null  // consume
            }
        })
    }

    @Command
    fun getLogs(invoke: Invoke) {
        val ctx = activity
        QuavitorVpnService.ensureInit(ctx)

        val obj = JSObject()

        // Сначала история с диска, затем события этой сессии, в конце — хвост Xray.
        val dir = QuavitorVpnService.logDir
        val history: List<String> = if (dir == null) {
            emptyList()
        } else {
            try {
                // Дожидаемся записей, ещё стоящих в очереди логгера.
                try {
                    // An empty task is queued and waited on for at most 2 s, so on an executor
                    // that runs tasks in submission order, the log writes queued earlier reach the
                    // file first. A timeout or failure is ignored and reading goes ahead.
                    QuavitorVpnService.logExecutor.submit(Callable { }).get(2, TimeUnit.SECONDS)
                } catch (ignored: Throwable) {
                }
                // Reading under logLock keeps the writer from flushing or writing mid-read.
                // clearLogs deletes the same files under the same lock.
                synchronized(QuavitorVpnService.logLock) {
                    try {
                        QuavitorVpnService.logWriter?.flush()
                    } catch (ignored: Throwable) {
                        // активный сегмент всё равно читаем как есть
                    }
                    val out = java.util.ArrayList<String>()
                    // The previous segment is read before the current one, so lines come out
                    // oldest first. A segment that is missing or unreadable is skipped without
                    // affecting the other.
                    for (name in listOf("events-prev.log", "events.log")) {
                        try {
                            val segment = File(dir, name)
                            if (segment.exists()) {
                                val lines = java.util.ArrayList<String>()
                                BufferedReader(
                                    InputStreamReader(
                                        FileInputStream(segment),
                                        Charsets.UTF_8
                                    )
                                ).forEachLine { lines.add(it) }
                                out.addAll(lines)
                            }
                        } catch (ignored: Throwable) {
                        }
                    }
                    // Оставляем последние 500 строк.
                    if (out.size > 500) {
                        // With 800 lines, the slice keeps indices 300 to 799. toList copies that
                        // range, because subList is only a view of out.
                        out.subList(out.size - 500, out.size).toList()
                    } else {
                        out
                    }
                }
            } catch (e: Throwable) {
                // Any failure outside the per-file guards gives an empty history instead of
                // failing the whole command.
                emptyList()
            }
        }

        // Both buffers are copied into new lists, so appends made while the array is being built
        // cannot change what is sent.
        val events = ArrayList(QuavitorVpnService.eventBuffer)
        val xray = ArrayList(QuavitorVpnService.xrayTail)

        val arr = JSONArray()
        fun section(title: String, lines: List<String>) {
            arr.put(title)
            for (line in lines) arr.put(line)
        }
        // Each header includes the line count of its group, so the UI can show how much each group
        // holds without splitting the array first.
        section("=== ИСТОРИЯ (переживает перезапуск процесса, ${history.size}) ===", history)
        section("=== СОБЫТИЯ СЕРВИСА (${events.size}) ===", events)
        section(
            "=== ПОСЛЕДНИЕ ЗАПИСИ, ВКЛЮЧАЯ XRAY (${xray.size}) ===",
            xray
        )

        obj.put("logs", arr)
        invoke.resolve(obj)
    }

    @Command
    fun clearLogs(invoke: Invoke) {
        QuavitorVpnService.ensureInit(activity)
        // The in-memory buffers are emptied first. The files are then removed only when a log
        // directory is known.
        QuavitorVpnService.xrayTail.clear()
        QuavitorVpnService.eventBuffer.clear()
        val dir = QuavitorVpnService.logDir
        if (dir != null) {
            synchronized(QuavitorVpnService.logLock) {
                try {
                    // The writer is closed and set to null before its files are deleted, under the
                    // same lock that getLogs uses. Each close and delete is caught on its own, so
                    // one failure does not stop the later steps.
                    QuavitorVpnService.logWriter?.close()
                } catch (ignored: Throwable) {
                }
                QuavitorVpnService.logWriter = null
                try {
                    File(dir, "events.log").delete()
                } catch (ignored: Throwable) {
                }
                try {
                    File(dir, "events-prev.log").delete()
                } catch (ignored: Throwable) {
                }
            }
        }
        invoke.resolve()
    }

    @Command
    fun listInstalledApps(invoke: Invoke) {
        // Rendering the icons is slow, so the list is built on a worker
        // thread; invoke.resolve() may be called from any thread.
        Thread {
            try {
                val ctx = activity
                val pm = ctx.packageManager
                val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }
                // MATCH_DISABLED_COMPONENTS makes disabled launcher activities show up in the list
                // too.
                val resolveInfos = pm.queryIntentActivities(
                    launcherIntent,
                    android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS
                )
                val seen = HashSet<String>()
                val apps = ArrayList<Triple<String, String, String?>>()

                for (info in resolveInfos) {
                    val pkg = info.activityInfo.packageName
                    // This app is left out. seen.add returns false for a package already added, so
                    // an app with several launcher activities appears once, with the label and
                    // icon of the first one returned.
                    if (pkg == ctx.packageName || !seen.add(pkg)) continue

                    // Иконка самой launcher-activity, если она отличается от
                    // иконки приложения; иначе баннер приложения.
                    val launcherIcon = try {
                        pm.getActivityIcon(
                            ComponentName(pkg, info.activityInfo.name)
                        )
                    } catch (ignored: android.content.pm.PackageManager.NameNotFoundException) {
                        null
                    }
                    val appInfo = info.activityInfo.applicationInfo
                    // constantState is used to compare the two drawables. If it differs from the
                    // application icon, the activity's own icon is used. Otherwise the banner is
                    // tried, and if there is no banner the launcher icon is used. When both are
                    // null, the entry has no icon.
                    val icon: Drawable? = if (launcherIcon != null &&
                        launcherIcon.constantState !=
                        pm.getApplicationIcon(appInfo).constantState
                    ) {
                        launcherIcon
                    } else {
                        pm.getApplicationBanner(appInfo) ?: launcherIcon
                    }
                    var iconUrl: String? = null
                    if (icon != null) {
                        try {
                            // A rendering failure drops only that app's icon. The app itself stays
                            // in the list.
                            iconUrl = drawableToDataUrl(icon)
                        } catch (e: Throwable) {
                            Log.w("VpnPlugin", "icon render failed for $pkg", e)
                        }
                    }
                    apps.add(Triple(pkg, info.loadLabel(pm).toString(), iconUrl))
                }
                apps.sortWith(LowerCaseLabelComparator())

                val appsArray = JSONArray()
                for ((pkg, label, iconUrl) in apps) {
                    val obj = JSONObject().apply {
                        put("packageName", pkg)
                        put("label", label)
                        // The icon key is left out, not set to null, when no icon was rendered.
                        if (iconUrl != null) {
                            put("icon", iconUrl)
                        }
                    }
                    appsArray.put(obj)
                }
                invoke.resolve(JSObject().apply { put("apps", appsArray) })
            } catch (e: Throwable) {
                Log.e("VpnPlugin", "listInstalledApps failed", e)
                invoke.reject("listInstalledApps: ${e.message}")
            }
        }.start()
    }

    @Command
    fun getBootAutostart(invoke: Invoke) {
        invoke.resolve(JSObject().apply { put("enabled", QuavitorVpnService.isBootAutostartEnabled(activity)) })
    }

    @Command
    fun setBootAutostart(invoke: Invoke) {
        try {
            // Parsing and storing share one try block, so malformed arguments are rejected just
            // like a storage failure.
            val args = invoke.parseArgs(SetBootAutostartArgs::class.java)
            QuavitorVpnService.setBootAutostartEnabled(activity, args.enabled)
            Log.i("VpnPlugin", "Boot autostart set to ${args.enabled}")
            invoke.resolve()
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to set boot autostart", e)
            invoke.reject("Failed to set boot autostart: ${e.message}")
        }
    }

    @Command
    fun areNotificationsEnabled(invoke: Invoke) {
        // This is the app-wide notification switch. On its own it does not show whether the
        // tunnel's channel can display notifications.
        val appLevel = androidx.core.app.NotificationManagerCompat
            .from(activity).areNotificationsEnabled()
        // The app-level toggle can be on while the tunnel channel is blocked.
        val channelBlocked = isNotificationChannelBlocked()
        invoke.resolve(JSObject().apply {
            // `enabled` is true only when the tunnel notification can show.
            put("enabled", appLevel && !channelBlocked)
            put("appLevel", appLevel)
            put("channelBlocked", channelBlocked)
        })
    }

    fun isNotificationChannelBlocked(): Boolean {
        // Notification channels do not exist before API 26, so a channel cannot be blocked there.
        // A missing channel or a read failure also reports false, meaning not blocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            val channel = NotificationChannelHelper.getChannel(manager)
            channel != null &&
                channel.importance == NotificationManager.IMPORTANCE_NONE
        } catch (e: Throwable) {
            Log.w("VpnPlugin", "Failed to read notification channel state", e)
            false
        }
    }

    @Command
    fun openNotificationSettings(invoke: Invoke) {
        val context = activity
        try {
            // The channel-specific screen is used only when the channel is blocked and some
            // activity can handle the intent. Otherwise the app-level notification screen opens.
            // Any exception falls back to the app details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isNotificationChannelBlocked()) {
                // Channel-specific screen when the tunnel channel is blocked.
                val channelIntent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "quavitor_vpn")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (context.packageManager.resolveActivity(channelIntent, 0) != null) {
                    context.startActivity(channelIntent)
                    invoke.resolve()
                    return
                }
            }
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            invoke.resolve()
        } catch (e: Throwable) {
            // Fallback to generic settings
            try {
                val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallback)
                invoke.resolve()
            } catch (e2: Throwable) {
                Log.e("VpnPlugin", "Failed to open notification settings", e2)
                invoke.reject("Failed to open notification settings: ${e2.message}")
            }
        }
    }

    @Command
    fun openVpnSettings(invoke: Invoke) {
        try {
            // The action string is the platform's VPN settings screen. FLAG_ACTIVITY_NEW_TASK is
            // added in case the context is not treated as an activity.
            val intent = Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            invoke.resolve()
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to open tunnel settings", e)
            invoke.reject("Failed to open tunnel settings: ${e.message}")
        }
    }

    // --- Per-app VPN exclusion ----------------------------------------------

    @Command
    fun getExcludedApps(invoke: Invoke) {
        val excluded = JSONArray()
        // The stored package names are returned as a JSON array under the key "packages".
        for (pkg in QuavitorVpnService.getExcludedPackages(activity)) {
            excluded.put(pkg)
        }
        invoke.resolve(JSObject().apply { put("packages", excluded) })
    }

    @Command
    fun setExcludedApps(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(SetExcludedAppsArgs::class.java)
            // Storage is handled by the service's helper. The log line records only how many
            // packages were stored, not their names.
            QuavitorVpnService.setExcludedPackages(activity, args.packages)
            Log.i("VpnPlugin", "Excluded apps set: ${args.packages.size}")
            invoke.resolve()
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to set excluded apps", e)
            invoke.reject("Failed to set excluded apps: ${e.message}")
        }
    }

    // --- Kill-switch (block non-VPN traffic when tunnel is down) -----------

    @Command
    fun getKillSwitch(invoke: Invoke) {
        val ctx = activity
        val prefs = ctx.getSharedPreferences(
            "quavitor_vpn_prefs",
            Context.MODE_PRIVATE,
        )
        // The modes "off", "standard" and "lockdown" are taken as they are. Any other value, or
        // none, is migrated once and written back. For example, a missing ks_mode with kill_switch
        // true becomes "lockdown" and reports enabled. "standard" also reports enabled.
        var mode = prefs.getString("ks_mode", null)
        if (mode != "off" && mode != "standard" && mode != "lockdown") {
            // Миграция старого флага kill_switch: включённый становится lockdown.
            mode = if (prefs.getBoolean("kill_switch", false)) {
                "lockdown"
            } else {
                "off"
            }
            prefs.edit().putString("ks_mode", mode).apply()
        }
        invoke.resolve(JSObject().apply {
            put("enabled", mode != "off")
        })
    }

    @Command
    fun setKillSwitch(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(SetKillSwitchArgs::class.java)
            // Only a boolean crosses the bridge. How it maps onto the three stored modes is
            // decided inside the service's setKillSwitch.
            QuavitorVpnService.setKillSwitch(activity, args.enabled)
            Log.i("VpnPlugin", "Kill switch set: ${args.enabled}")
            invoke.resolve()
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to set kill switch", e)
            invoke.reject("Failed to set kill switch: ${e.message}")
        }
    }

    // --- LAN-share: SOCKS5 для устройств в сети хотспота --------------------

    fun reapplyTunnel(): Boolean {
        // Sends a RECONNECT intent with force_fresh and the lan-share source. A true result means
        // only that the intent was dispatched without throwing, not that the tunnel has come back.
        return try {
            val ctx = activity
            val intent = Intent(ctx, QuavitorVpnService::class.java).apply {
                action = "com.quavitor.vpn.RECONNECT"
                putExtra("start_source", "lan-share")
                putExtra("force_fresh", true)
            }
            NotificationChannelHelper.startForegroundServiceCompat(ctx, intent)
            true
        } catch (e: Throwable) {
            Log.w("VpnPlugin", "Failed to reapply tunnel after LAN share change", e)
            false
        }
    }

    fun getLanShareStatus(restarting: Boolean): JSObject {
        val prefixes = LanShare.detectPrefixes(activity)
        // The first detected prefix is the main address. An empty string means no sharing
        // interface was found, and then proxyUrl is empty as well.
        val address = prefixes.firstOrNull()?.host ?: ""
        val enabled = LanShare.isLanShareEnabled(activity)
        val authRequired = LanShare.isAuthRequired(activity)
        val port = LanShare.getPort(activity)
        val creds = LanShare.getCredentials(activity)
        val running = QuavitorVpnService.isRunning
        // active needs both a running tunnel and the service's live subscribeLan flag, so a saved
        // setting that has not been applied yet does not count.
        val active = running && QuavitorVpnService.subscribeLan
        return JSObject().apply {
            put("enabled", enabled)
            put("active", active)         // SOCKS5 hand-out is serving now
            put("running", running)       // tunnel is up (LAN share may still be off/stale)
            // needsRestart is true when the saved setting differs from what the running tunnel
            // uses. For example: running, enabled true and subscribeLan false gives true.
            put("needsRestart", running && enabled != QuavitorVpnService.subscribeLan)
            put("restarting", restarting)
            put("authEnabled", authRequired)
            put("port", port)
            put("username", creds.first)
            put("password", creds.second)
            put("address", address)
            // Все раздаваемые адреса, основной — первый.
            put("addresses", org.json.JSONArray().apply {
                for (prefix in prefixes) put(prefix.host)
            })
            put("hotspotOn", prefixes.isNotEmpty())
            val proxy = if (address.isEmpty()) ""
                else if (authRequired) "socks5://${creds.first}:${creds.second}@$address:$port"
                else "socks5://$address:$port"
            put("proxyUrl", proxy)
        }
    }

    @Command
    fun getLanShare(invoke: Invoke) {
        invoke.resolve(getLanShareStatus(restarting = false))
    }

    @Command
    fun setLanShare(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(SetLanShareArgs::class.java)
            // The previous values are taken before any write, so that after saving the code can
            // tell whether anything actually changed.
            val wasEnabled = LanShare.isLanShareEnabled(activity)
            val beforeAuth = LanShare.isAuthRequired(activity)
            val beforePort = LanShare.getPort(activity)

            // Settings are persisted before any live restart so the next
            // VPN start already sees them.
            args.enabled?.let {
                val ctx = activity.applicationContext
                ctx.getSharedPreferences("quavitor_vpn_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("lan_share_enabled", it).apply()
            }
            args.authEnabled?.let {
                val ctx = activity.applicationContext
                ctx.getSharedPreferences("quavitor_vpn_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("lan_share_auth", it).apply()
            }
            args.port?.let {
                // For example, 70000 and 10808 are both stored as 1080, while 2000 is kept.
                val p = it.toInt()
                // Вне диапазона 1024..65535 или 10808 — порт по умолчанию 1080.
                val valid = if (p in 1024..65535 && p != 10808) p else 1080
                val ctx = activity.applicationContext
                ctx.getSharedPreferences("quavitor_vpn_prefs", Context.MODE_PRIVATE)
                    .edit().putInt("lan_share_port", valid).apply()
            }
            if (args.enabled == true || LanShare.isLanShareEnabled(activity)) {
                LanShare.getCredentials(activity)
            }

            // Only changes to enabled, auth or port count here. A call that repeats the current
            // values causes no restart.
            val changed = LanShare.isLanShareEnabled(activity) != wasEnabled
                || LanShare.isAuthRequired(activity) != beforeAuth
                || LanShare.getPort(activity) != beforePort
            var restarting = false
            // A null applyNow counts as true. The tunnel is restarted only if it is running, and
            // restarting reports whether the RECONNECT intent was sent.
            if (changed && args.applyNow ?: true) {
                if (QuavitorVpnService.isRunning) {
                    restarting = reapplyTunnel()
                }
            }

            Log.i(
                "VpnPlugin",
                "LAN share set: enabled=${LanShare.isLanShareEnabled(activity)} " +
                    "auth=${LanShare.isAuthRequired(activity)} port=${LanShare.getPort(activity)} " +
                    "changed=$changed restarting=$restarting"
            )
            // The returned status is built from the values just saved. Its restarting field tells
            // the UI that a reconnect was requested.
            invoke.resolve(getLanShareStatus(restarting))
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to set LAN share", e)
            invoke.reject("Failed to set LAN share: ${e.message}")
        }
    }

    @Command
    fun regenerateLanShareCredentials(invoke: Invoke) {
        val ctx = activity
        try {
            LanShare.generateCredentials(ctx)
            // Because && short-circuits, reapplyTunnel is called only when sharing is enabled and
            // the tunnel is running. Otherwise restarting is false and the new credentials are
            // simply stored.
            val restarting = LanShare.isLanShareEnabled(ctx) &&
                QuavitorVpnService.isRunning && reapplyTunnel()
            invoke.resolve(getLanShareStatus(restarting))
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to regenerate LAN share credentials", e)
            invoke.reject("Failed to regenerate LAN share credentials: ${e.message}")
        }
    }

    /**
     * The result of the autostart search. opened means some settings screen was started, and
     * screen is the hint text the UI shows to the user.
     */
    class AutostartOutcome(
        val opened: Boolean,
        val vendor: String,
        val screen: String?
    )

    /**
     * Targets the exact component of the candidate. If resolveActivity returns null, the method
     * returns false without trying to start anything. A start that throws, for example for an
     * activity that is not exported, also returns false, so the caller moves on to the next
     * candidate.
     */
    fun tryOpenCandidate(candidate: AutostartCandidate): Boolean {
        val context = activity
        val intent = Intent().apply {
            component = ComponentName(candidate.packageName, candidate.activityName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            if (context.packageManager.resolveActivity(intent, 0) == null) return false
            context.startActivity(intent)
            Log.i(
                "VpnPlugin",
                "Opened OEM autostart screen: ${candidate.packageName}/${candidate.activityName}"
            )
            true
        } catch (e: Throwable) {
            Log.w(
                "VpnPlugin",
                "OEM autostart candidate failed: ${candidate.packageName}/${candidate.activityName}: ${e.message}"
            )
            false
        }
    }

    /** Открыть OEM-экран автозапуска прошивки этого устройства; если ни один
     *  не открылся — настройки приложения. */
    fun openOemAutostartScreen(): AutostartOutcome {
        val vendor = getDeviceName()
        // MANUFACTURER and BRAND are lowercased with Locale.US so the result does not depend on
        // the device language, then trimmed, with empty values dropped and duplicates removed.
        val hints = listOf(Build.MANUFACTURER, Build.BRAND)
            .map { it.orEmpty().lowercase(Locale.US).trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Кандидаты, чей vendor входит в MANUFACTURER/BRAND устройства.
        val vendorCandidates = if (hints.isEmpty()) {
            emptyList()
        } else {
            // The match is by substring. A candidate fits when any of its vendor names appears
            // inside any hint, so a hint such as "abc mobile" matches the vendor name "abc".
            // Candidates keep their list order.
            oemAutostartCandidates.filter { candidate ->
                candidate.vendors.any { name ->
                    hints.any { it.contains(name) }
                }
            }
        }

        // For a recognised vendor, its candidates are tried in order and the first that opens
        // wins. If none opens, app details is opened, but the first candidate's hint is still
        // returned so the user gets vendor-specific directions.
        if (vendorCandidates.isNotEmpty()) {
            for (candidate in vendorCandidates) {
                if (tryOpenCandidate(candidate)) {
                    return AutostartOutcome(true, vendor, candidate.screen)
                }
            }
            Log.w("VpnPlugin", "No OEM autostart screen of $vendor resolved — falling back to app details")
            val opened = openAppDetailsSettings()
            return AutostartOutcome(opened, vendor, vendorCandidates.first().screen)
        }

        // Устройство не опознано — пробуем все экраны.
        for (candidate in oemAutostartCandidates) {
            if (tryOpenCandidate(candidate)) {
                return AutostartOutcome(true, vendor, candidate.screen)
            }
        }

        Log.w("VpnPlugin", "No OEM autostart screen found for $vendor — falling back to app details")
        val opened = openAppDetailsSettings()
        // The generic hint goes with app details when no candidate opened. opened is false only if
        // the details screen also failed.
        return AutostartOutcome(
            opened,
            vendor,
            "Настройки → Приложения → NORVIK → разрешите автозапуск и фоновую работу, снимите ограничения батареи"
        )
    }

    /** Открыть настройки приложения из общего фолбэка. */
    fun openAppDetailsSettings(): Boolean = try {
        // Returns true when startActivity did not throw. Errors are logged and turned into false,
        // never thrown.
        val ctx = activity
        val detailsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(detailsIntent)
        true
    } catch (e: Throwable) {
        Log.e("VpnPlugin", "Failed to open app details settings", e)
        false
    }

    @Command
    fun openOemAutostartSettings(invoke: Invoke) {
        // Any unexpected exception in the search falls back to app details with the generic hint.
        // The reply also includes the raw manufacturer and model so the UI can show them.
        val outcome = try {
            openOemAutostartScreen()
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to open OEM autostart settings", e)
            AutostartOutcome(
                openAppDetailsSettings(),
                getDeviceName(),
                "Настройки → Приложения → NORVIK → разрешите автозапуск и фоновую работу, снимите ограничения батареи"
            )
        }
        invoke.resolve(JSObject().apply {
            put("opened", outcome.opened)
            put("vendor", outcome.vendor)
            put("screen", outcome.screen)
            put("manufacturer", Build.MANUFACTURER ?: "")
            put("model", Build.MODEL ?: "")
        })
    }

    @Command
    fun isBatteryExempt(invoke: Invoke) {
        val context = activity
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // This is the system's current answer. It is read fresh on every call and not cached.
        val exempt = pm.isIgnoringBatteryOptimizations(context.packageName)
        invoke.resolve(JSObject().apply { put("exempt", exempt) })
    }

    @Command
    fun requestBatteryExemption(invoke: Invoke) {
        val context = activity
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // An app that is already exempt gets an immediate reply and no dialog is shown.
            if (pm.isIgnoringBatteryOptimizations(context.packageName)) {
                invoke.resolve(JSObject().apply { put("exempt", true) })
                return
            }

            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}")
            )
            // Only launch if the system can actually handle the request.
            if (context.packageManager.resolveActivity(intent, 0) != null) {
                context.startActivity(intent)
                // exempt is false here because the dialog's outcome is not awaited. The UI has to
                // ask again through isBatteryExempt after the user returns.
                invoke.resolve(JSObject().apply { put("exempt", false) })
                return
            }

            // Fallback: open battery optimization settings
            Log.w("VpnPlugin", "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS not available, opening settings list")
            // The fallback chain is the optimization list screen first, then app details.
            // Whichever one opens, the reply is exempt false.
            val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            try {
                context.startActivity(fallback)
            } catch (e: Throwable) {
                Log.w("VpnPlugin", "Battery optimization settings not available", e)
                // Last resort: open app info
                openAppDetailsSettings()
            }
            // The actual exemption state will be checked later
            invoke.resolve(JSObject().apply { put("exempt", false) })
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to request battery exemption", e)
            invoke.reject("Failed to request battery exemption: ${e.message}")
        }
    }

    @Command
    fun openBrowser(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(OpenBrowserArgs::class.java)
            // The URL is passed to ACTION_VIEW as given and no chooser is shown. A parse failure,
            // or no app able to handle the URL, ends in the rejection below.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(args.url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            invoke.resolve()
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "Failed to open browser", e)
            invoke.reject("Failed to open browser: ${e.message}")
        }
    }

    @Command
    fun installUpdate(invoke: Invoke) {
        val context = activity
        try {
            val args = invoke.parseArgs(InstallUpdateArgs::class.java)
            // Android 8+ needs the per-app "install unknown apps" permission;
            // without it open that settings screen and ask the user to retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !context.packageManager.canRequestPackageInstalls()
            ) {
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
                context.startActivity(settings)
                invoke.reject("Необходимо разрешить установку из неизвестных источников")
                return
            }

            // Download + hand off the installer on a worker thread; resolve/reject
            // are safe to call from any thread.
            Thread {
                try {
                    // The expected size and SHA-256 are passed through to UpdateInstaller. The
                    // call resolves only after downloadAndInstall returns, and any exception from
                    // it is turned into a rejection.
                    UpdateInstaller.downloadAndInstall(
                        context,
                        args.url,
                        args.filename,
                        expectedSize = args.size,
                        expectedSha256 = args.sha256
                    )
                    invoke.resolve()
                } catch (e: Throwable) {
                    Log.e("VpnPlugin", "installUpdate failed", e)
                    invoke.reject("Не удалось обновить: ${e.message}")
                }
            }.start()
        } catch (e: Throwable) {
            Log.e("VpnPlugin", "installUpdate error", e)
            invoke.reject("Ошибка: ${e.message}")
        }
    }

    @Command
    fun syncDeviceAuth(invoke: Invoke) {
        // All changes go into one editor that is applied once at the end, so the removals and puts
        // below reach the preferences together.
        val args = invoke.parseArgs(DeviceAuthArgs::class.java)
        val ctx = activity.applicationContext
        val authToken = args.authToken
        val deviceUid = args.deviceUid
        val guestExpiresAt = args.guestExpiresAt
        val editor = ctx.getSharedPreferences("quavitor_vpn_prefs", Context.MODE_PRIVATE).edit()
        // The new token is compared with the stored one before the editor is applied, so the
        // comparison is against the old value. isAuthDead is reset only when the token really
        // changes.
        if (authToken.isNotEmpty()) {
            // A new token may pass the register that refused the old one for good.
            if (authToken != ctx.getSharedPreferences("quavitor_vpn_prefs", Context.MODE_PRIVATE)
                    .getString("auth_token", "")) QuavitorVpnService.isAuthDead = false
            editor.putString("auth_token", authToken)
        }
        // An empty device uid leaves the stored one unchanged. Unlike the token, it is never
        // removed.
        if (deviceUid.isNotEmpty()) {
            editor.putString("device_uid", deviceUid)
        }
        // Пустой токен — выход: забываем сохранённое подключение.
        if (authToken.isEmpty()) {
            // An empty token means sign-out. The token, the last uuid and the last connect config
            // are removed, and the user intent is set to disconnect.
            editor.remove("auth_token").remove("last_uuid").remove("last_connect_config")
            QuavitorVpnService.setUserIntentDisconnect(ctx)
        }
        // A null guestExpiresAt removes the stored expiry, so a stale guest deadline does not stay
        // behind once the value is no longer sent.
        if (guestExpiresAt != null) {
            editor.putLong("guest_expires_at", guestExpiresAt)
        } else {
            editor.remove("guest_expires_at")
        }
        editor.apply()
        invoke.resolve()
    }
}
