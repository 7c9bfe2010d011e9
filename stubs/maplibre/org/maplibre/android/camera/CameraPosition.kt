// Stand-in for MapLibre's org.maplibre.android.camera CameraPosition (with Builder), CameraUpdate
// and CameraUpdateFactory: camera values and the updates the map applies to its camera.
package org.maplibre.android.camera

import kotlin.math.*
import org.maplibre.android.geometry.*
import org.maplibre.android.maps.MapLibreMap

/**
 * A negative zoom, tilt or bearing, a null target or padding, means "keep the map's current value".
 */
class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
    @JvmField val padding: DoubleArray?,
) {
    class Builder(previous: CameraPosition? = null) {
        private var target = previous?.target
        private var zoom = previous?.zoom ?: -1.0
        private var tilt = previous?.tilt ?: -1.0
        private var bearing = previous?.bearing ?: -1.0
        private var padding = previous?.padding

        fun target(location: LatLng?) = apply { target = location }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        /**
         * MapLibre's Builder wraps any bearing into 0 to 360, so -90 becomes 270; here a negative
         * bearing stays negative and the map keeps its current bearing.
         */
        fun bearing(bearing: Double) = apply { this.bearing = if (bearing < 0) bearing else bearing % 360 }
        fun padding(padding: DoubleArray?) = apply { this.padding = padding?.copyOf() }
        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).build() }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).zoom(zoom).build() }

    @JvmStatic
    fun zoomBy(amount: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).zoom(it.cameraPosition.zoom + amount).build() }

    /**
     * The largest zoom that shows the bounds inside the view less the padding, centred in that
     * area.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, bearing: Double, tilt: Double, paddingLeft: Int,
        paddingTop: Int, paddingRight: Int, paddingBottom: Int) = CameraUpdate { map ->
        val (width, height) = map.viewSize()
        val areaWidth = max(1, width - paddingLeft - paddingRight).toDouble()
        val areaHeight = max(1, height - paddingTop - paddingBottom).toDouble()
        val west = mercX(bounds.longitudeWest)
        val east = mercX(bounds.longitudeEast)
        val north = mercY(bounds.latitudeNorth)
        val south = mercY(bounds.latitudeSouth)
        val unit = map.tileSize()
        val zoom = log2(min(areaWidth / max((east - west) * unit, 1e-9),
            areaHeight / max((south - north) * unit, 1e-9))).coerceIn(0.0, MapLibreMap.MAX_ZOOM)
        val scale = unit * 2.0.pow(zoom)
        // The bounds' centre goes to the padded area's centre: shift from the map's own centre.
        val (centerX, centerY) = map.screenCenter()
        val offsetX = paddingLeft + areaWidth / 2 - centerX
        val offsetY = paddingTop + areaHeight / 2 - centerY
        val angle = Math.toRadians(bearing)
        val x = (west + east) / 2 - (offsetX * cos(angle) - offsetY * sin(angle)) / scale
        val y = (north + south) / 2 - (offsetX * sin(angle) + offsetY * cos(angle)) / scale
        CameraPosition(LatLng(latOf(y), lonOf(x)), zoom, tilt, bearing, null)
    }
}
