// Stand-in for MapLibre's org.maplibre.android.module.http.HttpRequestImpl: the default HTTP
// module, making real requests over HttpURLConnection on a background thread.
package org.maplibre.android.module.http

import android.util.Log
import java.io.IOException
import java.net.*
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import org.maplibre.android.http.HttpRequest
import org.maplibre.android.http.HttpResponder

/**
 * Runs each request on a shared daemon thread pool over HttpURLConnection instead of OkHttp, which
 * MapLibre's class uses, and sorts failures differently: here an SSLException is permanent (2) and
 * other IOExceptions are temporary (1), while MapLibre counts SSL, socket and protocol errors as
 * connection errors (0) and only interrupted I/O as temporary.
 */
class HttpRequestImpl : HttpRequest {
    @Volatile private var cancelled = false
    @Volatile private var connection: HttpURLConnection? = null

    override fun executeRequest(responder: HttpResponder, nativePtr: Long, url: String,
        dataRange: String?, etag: String?, modified: String?, offline: Boolean) = executor.execute {
        try {
            // Offline, only a cache could answer, and there is none.
            if (offline) throw ConnectException("Offline: $url is not cached")
            if (log) Log.d(TAG, "Request $url")
            val http = (URL(url).openConnection() as HttpURLConnection).also { connection = it }
            http.connectTimeout = 30_000
            http.readTimeout = 30_000
            for ((name, value) in listOf("If-None-Match" to etag, "If-Modified-Since" to modified, "Range" to dataRange))
                value?.let { http.setRequestProperty(name, it) }
            val code = http.responseCode
            val body = (if (code < 400) http.inputStream else http.errorStream)?.use { it.readBytes() }
            val header = { name: String -> http.getHeaderField(name) }
            if (!cancelled) responder.onResponse(code, header("ETag"), header("Last-Modified"), header("Cache-Control"),
                header("Expires"), header("Retry-After"), header("x-rate-limit-reset"), body)
        } catch (e: Exception) {
            if (log && printUrl) Log.w(TAG, "Request failed: $url: $e")
            // 0 connection, 1 temporary, 2 permanent error.
            if (!cancelled) responder.handleFailure(when (e) {
                is UnknownHostException, is ConnectException, is NoRouteToHostException -> 0
                is IOException -> if (e is SSLException) 2 else 1
                else -> 2
            }, e.message ?: e.toString())
        } finally {
            connection?.disconnect()
        }
    }

    override fun cancelRequest() {
        cancelled = true
        connection?.disconnect()
    }

    companion object {
        private const val TAG = "Mbgl-HttpRequest"
        @Volatile private var log = true
        @Volatile private var printUrl = true
        private val executor = Executors.newCachedThreadPool { Thread(it, "maplibre-http").apply { isDaemon = true } }

        @JvmStatic
        fun enableLog(enabled: Boolean) { log = enabled }

        @JvmStatic
        fun enablePrintRequestUrlOnFailure(enabled: Boolean) { printUrl = enabled }
    }
}
