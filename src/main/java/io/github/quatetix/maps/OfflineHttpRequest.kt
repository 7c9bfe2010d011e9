/*
 * Routes each MapLibre resource request either to the normal network request or, for https URLs on
 * the offline.aurora.invalid host, to a local job on the shared offline pool. The job resolves the
 * path to a pack tile or a bundled glyph range and answers with a 200 response, reporting failure
 * instead when anything throws. Cancellation suppresses both replies.
 */
package io.github.quatetix.maps

import android.content.Context
import java.net.URI
import java.util.concurrent.Future
import org.maplibre.android.http.HttpRequest
import org.maplibre.android.http.HttpResponder

internal class OfflineHttpRequest(
    private val remote: HttpRequest,
    private val store: OfflineStore,
    private val context: Context,
) : HttpRequest {
    /**
     * Written by cancelRequest and read on a pool thread, hence volatile.
     */
    @Volatile private var cancelled = false
    private var future: Future<*>? = null
    private var local = false

    override fun executeRequest(responder: HttpResponder, nativePtr: Long, url: String,
        dataRange: String?, etag: String?, modified: String?, offline: Boolean) {
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri == null || uri.scheme != "https" || uri.host != "offline.aurora.invalid") {
            remote.executeRequest(responder, nativePtr, url, dataRange, etag, modified, offline)
            return
        }

        local = true
        try {
            future = OfflineHttp.executor.submit {
                try {
                    require(uri.rawQuery == null && uri.rawUserInfo == null && uri.fragment == null)
                    // URI.getPath decodes escapes, so a glyph URL carrying %20 matches the spaces
                    // in the font name.
                    val path = uri.path.orEmpty()
                    val match = Regex(
                        "^/maps/([a-f0-9-]{36})/([0-9]{1,2})/([0-9]{1,6})/([0-9]{1,6})\\.pbf$")
                        .matchEntire(path)
                    // A missing tile comes back as an empty array and is still answered with 200.
                    val body = if (match != null) OfflineHttp.tile(store,
                        match.groupValues[1], match.groupValues[2].toInt(),
                        match.groupValues[3].toInt(), match.groupValues[4].toInt())
                    else {
                        val glyph = Regex(
                            "^/fonts/Noto Sans Regular/([0-9]{1,6}-[0-9]{1,6})\\.pbf$")
                            .matchEntire(path) ?: error("Unsupported offline resource")
                        context.assets.open("offline-fonts/Noto Sans Regular/" +
                            "${glyph.groupValues[1]}.pbf").use { readBounded(it, 2097152) }
                    }
                    if (!cancelled) {
                        responder.onResponse(200, null, null, "max-age=31536000", null,
                            null, null, body)
                    }
                } catch (e: Exception) {
                    if (!cancelled) responder.handleFailure(2, "Offline resource unavailable")
                }
            }
        } catch (e: Exception) {
            // Reached when the pool rejects the job because its threads and queue are full.
            if (!cancelled) responder.handleFailure(1, "Offline renderer is busy")
        }
    }

    override fun cancelRequest() {
        cancelled = true
        // Local jobs are interrupted through their future; otherwise cancellation is passed to the
        // wrapped remote request.
        if (local) future?.cancel(true) else remote.cancelRequest()
    }
}
