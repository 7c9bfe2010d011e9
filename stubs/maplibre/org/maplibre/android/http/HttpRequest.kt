// Stand-in for MapLibre's org.maplibre.android.http.HttpRequest and HttpResponder: the HTTP module
// interface the map asks for resources, and the callback a request answers through.
package org.maplibre.android.http

interface HttpRequest {
    fun executeRequest(responder: HttpResponder, nativePtr: Long, url: String, dataRange: String?,
        etag: String?, modified: String?, offline: Boolean)

    fun cancelRequest()
}

interface HttpResponder {
    fun onResponse(responseCode: Int, etag: String?, lastModified: String?, cacheControl: String?,
        expires: String?, retryAfter: String?, xRateLimitReset: String?, body: ByteArray?)

    /** type: 0 connection error, 1 temporary error, 2 permanent error. */
    fun handleFailure(type: Int, errorMessage: String?)
}
