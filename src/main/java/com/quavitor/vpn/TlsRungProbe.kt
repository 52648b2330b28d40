package com.quavitor.vpn

import android.annotation.SuppressLint
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Пробный зонд TLS-лестницы. Разрешает хост точки, подключается к ip:port, проводит TLS-рукопожатие с SNI точки
 * и сверяет имена сертификата сервера с SNI и псевдонимами точки.
 *
 * Если сверка дала `Ok`, после рукопожатия отправляется минимальный `GET / HTTP/1.1`; `Ok` остаётся только при
 * ≥[MIN_ORIGIN_RESPONSE_BYTES] байтах ответа ([sendHttpProbe]), иначе — `HandshakeOnly`.
 * Неразрешённый хост или исчерпанное время до рукопожатия → `Timeout`, прочие сбои классифицирует [classifyError].
 */
class TlsRungProbe(
    private val resolver: (String) -> String?,
    private val socketConfigurer: (Socket) -> Unit,
) : RungProbe {

    private val socketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(CertReader()), SecureRandom())
        }.socketFactory
    }

    /**
     * Принимает любую цепочку: сертификаты нужны зонду только для чтения имён, сверку имён он делает сам.
     */
    @SuppressLint("CustomX509TrustManager")
    class CertReader : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    override fun scanEndpoint(endpoint: ScanEndpoint): ScanVerdict {
        val startMs = System.currentTimeMillis()
        val ip = try {
            resolver(endpoint.host)
        } catch (t: Throwable) {
            null
        } ?: return ScanVerdict.Timeout.INSTANCE
        var socket: Socket? = null
        var ssl: SSLSocket? = null
        return try {
            socket = Socket()
            runCatching { socketConfigurer(socket) }
            socket.connect(InetSocketAddress(ip, endpoint.port), 1500)
            val remaining = TIMEOUT_MS - (System.currentTimeMillis() - startMs)
            if (remaining <= 0) return ScanVerdict.Timeout.INSTANCE
            socket.soTimeout = remaining.toInt()

            ssl = socketFactory.createSocket(socket, endpoint.sni, endpoint.port, true) as SSLSocket
            // Явно задаём SNI; сбой здесь не мешает рукопожатию.
            runCatching {
                val params = ssl.sslParameters
                params.serverNames = listOf(SNIHostName(endpoint.sni))
                ssl.sslParameters = params
            }

            ssl.startHandshake()
            val certNames = RungScanKt.certHostNames(ssl.session.peerCertificates)
            val match = RungScanKt.matchCertNames(
                certNames,
                (listOf(endpoint.sni) + endpoint.aliases).distinct(),
                System.currentTimeMillis() - startMs,
            )
            if (match is ScanVerdict.Realcert) {
                if (certNames.isNotEmpty()) {
                    RungScanKt.realcertNames[endpoint.key()] = certNames.take(4).joinToString(", ")
                }
            }

            // Только `Ok` проверяется дальше: зелёным он остаётся лишь при видимом HTTP-ответе сервера.
            if (match !is ScanVerdict.Ok) return match
            val handshakeMs = System.currentTimeMillis()
            val grace = GRACE_MS - (handshakeMs - startMs)
            if (grace <= 0L) return ScanVerdict.HandshakeOnly.INSTANCE
            ssl.soTimeout = minOf(grace, 2500L).toInt()
            val received = sendHttpProbe(ssl, endpoint.sni, System.currentTimeMillis() + grace)
            val totalMs = System.currentTimeMillis() - startMs
            if (received >= MIN_ORIGIN_RESPONSE_BYTES) ScanVerdict.Ok(totalMs)
            else ScanVerdict.HandshakeOnly.INSTANCE
        } catch (t: Throwable) {
            RungScanKt.classifyError(t)
        } finally {
            ssl?.let { runCatching { it.close() } }
            socket?.let { runCatching { it.close() } }
        }
    }

    private companion object {
        private const val MIN_ORIGIN_RESPONSE_BYTES = 64
        private const val GRACE_MS = 6500L
        private const val TIMEOUT_MS = 4000L
    }

    /** Отправляет `GET /` и возвращает число прочитанных байтов ответа (до 64 или до [deadline]). */
    private fun sendHttpProbe(ssl: SSLSocket, sni: String, deadline: Long): Int {
        var total = 0
        try {
            val out: OutputStream = ssl.outputStream
            out.write("GET / HTTP/1.1\r\nHost: $sni\r\nUser-Agent: Mozilla/5.0\r\nAccept: */*\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
            out.flush()
            val inp = ssl.inputStream
            val buf = ByteArray(4096)
            while (total < MIN_ORIGIN_RESPONSE_BYTES && System.currentTimeMillis() < deadline) {
                val read = inp.read(buf)
                if (read <= 0) break
                total += read
            }
        } catch (t: Throwable) {
        }
        return total
    }
}
