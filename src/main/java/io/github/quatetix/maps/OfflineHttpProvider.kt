/*
 * Wraps the default MapLibre request so that every request first passes through
 * OfflineHttpRequest, with an OfflineStore built on the application context.
 */
package io.github.quatetix.maps

import android.content.Context
import org.maplibre.android.ModuleProviderImpl
import org.maplibre.android.http.HttpRequest

internal class OfflineHttpProvider(private val context: Context) : ModuleProviderImpl() {
    override fun createHttpRequest(): HttpRequest = OfflineHttpRequest(
        super.createHttpRequest(), OfflineStore(context.applicationContext), context)
}
