/*
 * Passes the system low-memory callback to the MapView and ignores configuration changes.
 */
package io.github.quatetix.maps

import android.content.ComponentCallbacks
import android.content.res.Configuration
import org.maplibre.android.maps.MapView

class MapMemoryCallbacks(private val view: MapView) : ComponentCallbacks {
    override fun onConfigurationChanged(configuration: Configuration) = Unit
    /**
     * Unregistered by MapCanvasDisposer.
     */
    @Deprecated("Deprecated by Android")
    override fun onLowMemory() = view.onLowMemory()
}
