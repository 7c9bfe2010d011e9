// Stand-in for MapLibre's org.maplibre.android.MapLibre, ModuleProvider and ModuleProviderImpl:
// holds the installed HTTP module and the connectivity override; the map fetches styles and tiles
// through that module.
package org.maplibre.android

import android.content.Context
import android.net.ConnectivityManager
import org.maplibre.android.http.HttpRequest
import org.maplibre.android.http.HttpResponder
import org.maplibre.android.module.http.HttpRequestImpl

object MapLibre {
    @Volatile private var context: Context? = null
    @Volatile private var connected: Boolean? = null
    @Volatile private var provider: ModuleProvider = ModuleProviderImpl()

    @JvmStatic
    fun getInstance(context: Context): MapLibre = also { this.context = context.applicationContext }

    @JvmStatic
    fun setModuleProvider(provider: ModuleProvider) { this.provider = provider }

    /** true or false overrides the system's network state; null follows it again. */
    @JvmStatic
    fun setConnected(connected: Boolean?) { this.connected = connected }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isConnected(): Boolean = connected ?: context?.getSystemService(ConnectivityManager::class.java)
        ?.activeNetworkInfo?.isConnected ?: true

    /**
     * One request through the installed module; done gets (code, body, null) or (-1, null,
     * message).
     */
    internal fun fetch(url: String, done: (Int, ByteArray?, String?) -> Unit): HttpRequest =
        provider.createHttpRequest().also {
            it.executeRequest(object : HttpResponder {
                override fun onResponse(responseCode: Int, etag: String?, lastModified: String?,
                    cacheControl: String?, expires: String?, retryAfter: String?,
                    xRateLimitReset: String?, body: ByteArray?) = done(responseCode, body, null)
                override fun handleFailure(type: Int, errorMessage: String?) =
                    done(-1, null, errorMessage ?: "request failed")
            }, 0L, url, null, null, null, !isConnected())
        }
}

interface ModuleProvider {
    fun createHttpRequest(): HttpRequest
}

open class ModuleProviderImpl : ModuleProvider {
    override fun createHttpRequest(): HttpRequest = HttpRequestImpl()
}
