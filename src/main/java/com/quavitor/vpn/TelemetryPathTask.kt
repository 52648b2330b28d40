/*
 * Sends one POST of the given JSON to the telemetry path endpoint under apiBase. The request
 * carries the bearer token and opens on the network the service picks, falling back to the default
 * route when none is returned.
 */
package com.quavitor.vpn

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Telemetry path event POST. Errors are only logged.
class TelemetryPathTask(
    val apiBase: String,
    val service: QuavitorVpnService,
    val token: String,
    val body: JSONObject
) : Runnable {
    override fun run() {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$apiBase/api/telemetry/path")
                val net = QuavitorVpnService.pickNetwork(service, true, service.currentNetwork)
                conn = (net?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 7_000
                conn.readTimeout = 7_000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = body.toString().toByteArray(Charsets.UTF_8)
                // The payload is encoded once, so its byte length, not its character count, sets
                // the fixed streaming length.
                conn.setFixedLengthStreamingMode(payload.size)
                conn.outputStream.use { it.write(payload) }
                conn.responseCode // drain
            } catch (t: Throwable) {
                QuavitorVpnService.log("W", "Телеметрия noloc: ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                // The connection is released whether the request succeeded or threw.
                try { conn?.disconnect() } catch (_: Throwable) {}
            }
    }
}
