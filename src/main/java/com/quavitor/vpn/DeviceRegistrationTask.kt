/*
 * Posts a JSON body to either the device register or the device disconnect endpoint under apiBase,
 * with the token as a bearer header, and only logs the outcome. The service supplies the network
 * to open the connection on. When a register call gets a 401 reply, the service's
 * handleExpiryOrRetry runs on the main thread with the same token.
 */
package com.quavitor.vpn

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class DeviceRegistrationTask(
    val isRegister: Boolean,
    val apiBase: String,
    val service: QuavitorVpnService,
    val token: String,
    val body: JSONObject
) : Runnable {
    override fun run() {
            var conn: HttpURLConnection? = null
            try {
                val suffix = if (isRegister) "/api/user/devices/register"
                             else            "/api/user/devices/disconnect"
                val url = URL("$apiBase$suffix")
                // Open through the network picked by the service, else the default route.
                val net = QuavitorVpnService.pickNetwork(service, true, service.currentNetwork)
                conn = (net?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 7_000
                conn.readTimeout = 7_000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = body.toString().toByteArray(Charsets.UTF_8)
                // Fixing the length up front sends the exact byte count, and it must happen before
                // outputStream is opened.
                conn.setFixedLengthStreamingMode(payload.size)
                conn.outputStream.use { it.write(payload) }
                val code = conn.responseCode
                // A 401 also falls through to the warning below, since it lies outside 200..299.
                if (code == 401 && isRegister) {
                    // Rejected token on register: the service handles it on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        service.handleExpiryOrRetry(token)
                    }
                }
                if (code !in 200..299) {
                    // Soft failure: only logged.
                    QuavitorVpnService.log("W", "Отметка устройства: сервер ответил HTTP $code")
                }
            } catch (t: Throwable) {
                // Catching Throwable keeps any failure inside run, including a bad URL or a failed
                // cast.
                QuavitorVpnService.log("W", "Отметка устройства: ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                try { conn?.disconnect() } catch (_: Throwable) {}
            }
    }
}
