package com.quavitor.vpn

import android.app.NotificationManager
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Starts Xray and the TUN for one start request. startEpoch tags this request; if
 * service.currentEpoch no longer matches, a newer start has taken over and this task backs off.
 */
class TunnelStartTask(
    val isSwap: Ref.BooleanRef,
    val service: QuavitorVpnService,
    val startEpoch: Int,
    val host: String,
    val domain: String,
    val port: Int,
    val tunnelName: String,
    val tag: String,
    val secret: String,
    val profile: String,
    val options: String,
    val wrapThrowable: Boolean
) : Runnable {
    override fun run() {
                // Holds an opened TUN until it has been handed to commit().
                var pendingTun: ParcelFileDescriptor? = null
                try {
                    if (isSwap.element) {
                        // Tear down the current tunnel before bringing up the new one.
                        service.teardownTun()
                        // A fixed 300 ms pause after teardown. The stop/epoch check below then
                        // also sees any stop or start that arrived during the pause.
                        Thread.sleep(300)
                        // A stop or a newer start arrived during teardown: restore the previous tunnel.
                        if (service.stopRequested || service.currentEpoch != startEpoch) {
                            QuavitorVpnService.swapInProgress = false
                            QuavitorVpnService.log("W", "Swap aborted: stop requested during teardown")
                            service.rollback(service.previousTunnel)
                            return
                        }
                        // swapInProgress is set only after the abort check passes; both abort
                        // paths below clear it.
                        QuavitorVpnService.swapInProgress = true
                        service.stopping = false
                    }
                    QuavitorVpnService.log("I", "Starting tunnel: host=$host domain=$domain port=$port name=$tunnelName")

                    val serverIp = service.resolveServerIp(host)
                    if (serverIp == null) {
                        service.reportError(isSwap.element, "Не удалось определить IP сервера $host. Проверьте подключение к интернету.", false, tag)
                        return
                    }
                    // Capture the previous server IP before overwriting it.
                    val oldServerIp = service.lastServerIp
                    QuavitorVpnService.log("I", "Server IP resolved: $serverIp")
                    service.lastServerIp = serverIp
                    service.lastResolveTime = SystemClock.elapsedRealtime()
                    // Remember which network the IP was resolved through.
                    service.lastNetwork = service.currentNetwork

                    // Swap to the same server IP reuses the running Xray; otherwise Xray starts fresh.
                    val ipChanged = oldServerIp == null || serverIp != oldServerIp
                    if (isSwap.element && !ipChanged) {
                        // If connectionId is not positive, neither branch runs, and connectionId
                        // and freshStart keep their earlier values.
                        if (service.connectionId > 0) {
                            service.connectionId = service.reuseXray(port, secret, host)
                        }
                    } else {
                        service.freshStart = true
                        service.connectionId = service.startXray(port, secret, host)
                    }
                    service.lastStartTime = SystemClock.elapsedRealtime()
                    service.needsRestart = false

                    // Write Xray config and launch it
                    val configFile = service.writeXrayConfig(host, domain, port, profile, serverIp, secret, service.connectionId, service.freshStart)
                    QuavitorVpnService.log("I", "Xray config written: ${configFile.absolutePath}")
                    service.launchXray(configFile)

                    // Give Xray time to start
                    QuavitorVpnService.log("I", "Xray process started, waiting 1.5s...")
                    // A fixed 1.5 s wait. A process that is gone by then is reported with its exit
                    // code, or null if none can be read.
                    Thread.sleep(1500)
                    val xrayProcess = service.xrayProcess
                    if (xrayProcess == null || !xrayProcess.isAlive) {
                        val code = try { service.xrayProcess?.exitValue() } catch (_: Exception) { null }
                        val msg = "Xray died immediately, exitCode=$code"
                        service.reportError(isSwap.element, msg, false, tag)
                        return
                    }
                    QuavitorVpnService.log("I", "Xray is alive")

                    // A stop or a newer start arrived while Xray was starting.
                    if (service.stopRequested || service.currentEpoch != startEpoch) {
                        QuavitorVpnService.swapInProgress = false
                        QuavitorVpnService.log("W", "Start aborted: stop requested")
                        // This abort neither reports an error nor rolls back.
                        return
                    }

                    // Load native tun2socks. If the .so is missing → fatal
                    if (!Tun2Socks.ensureLoaded()) {
                        service.reportError(isSwap.element, "Failed to load libhev-socks5-tunnel.so", true, tag)
                        return
                    }

                    // Write tun2socks config
                    val tun2socksConf = File(service.filesDir, "tun2socks.yml")
                    // The file is overwritten on every start; commit receives its path.
                    tun2socksConf.writeText("tunnel:\n  mtu: 1400\n  ipv4: 26.26.26.1\n\nsocks5:\n  port: 10808\n  address: 127.0.0.1\n  udp: 'udp'\n\nmisc:\n  task-stack-size: 86016\n  connect-timeout: 10000\n  log-level: info")
                    QuavitorVpnService.log("I", "tun2socks config: ${tun2socksConf.absolutePath}")

                    val tun = service.openTun(secret, serverIp)
                    // Set before commit, so if isUsable or commit throws, the catch block can
                    // still close this TUN.
                    pendingTun = tun
                    if (tun != null) {
                        QuavitorVpnService.log("I", "TUN established, fd=${tun.fd}")
                        // Commit can lose the race to a concurrent stop.
                        val isUsable = QuavitorVpnService.isUsable(service)
                        val committed = service.commit(tun, tun2socksConf.absolutePath, host, domain, port, profile, tunnelName, secret, options, wrapThrowable, startEpoch, isUsable)
                        // From here commit owns the descriptor, so the catch block must never
                        // close it.
                        pendingTun = null
                        if (!committed) {
                            QuavitorVpnService.log("W", "Commit lost race to stop; freshly established tunnel torn down")
                            return
                        }

                        // Notification update
                        if (!service.stopRequested) {
                            val text = "Подключено к $tunnelName"
                            try {
                                val manager = service.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                                val notification = service.buildNotification(text)
                                // Id 1 replaces the existing notification. A failure here is only
                                // logged because the tunnel is already committed.
                                manager.notify(1, notification)
                            } catch (t: Throwable) {
                                QuavitorVpnService.log("W", "Error updating notification: ${t.message}")
                            }
                        }
                        QuavitorVpnService.log("I", "Tunnel fully started: $host:$port ($tunnelName)")
                    } else {
                        service.reportError(isSwap.element, "Не удалось создать TUN-интерфейс. Проверьте разрешение на VPN. Повторим попытку.", false, tag)
                    }
                } catch (e: Throwable) {
                    // Once the tunnel is up, keep it and only record the error.
                    if (QuavitorVpnService.isRunning) {
                        QuavitorVpnService.log("E", "Post-commit error (tunnel stays up): ${e.message}")
                        QuavitorVpnService.lastError = "Ошибка подключения: ${e.message}"
                    } else {
                        // Before commit: close an uncommitted TUN and report.
                        try { pendingTun?.close() } catch (_: Throwable) {}
                        service.reportError(isSwap.element, "Ошибка подключения: ${e.message}", false, tag)
                    }
                }
    }
}
