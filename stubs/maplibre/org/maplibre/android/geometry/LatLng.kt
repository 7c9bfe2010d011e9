// Stand-in for MapLibre's org.maplibre.android.geometry LatLng, LatLngBounds (with Builder) and
// VisibleRegion, plus the Web Mercator helpers the stand-in's projection and camera use.
package org.maplibre.android.geometry

import kotlin.math.*

data class LatLng(val latitude: Double, val longitude: Double) {
    init {
        require(latitude in -90.0..90.0) { "latitude must be between -90 and 90" }
        require(longitude.isFinite()) { "longitude must not be infinite or NaN" }
    }
}

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }

        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }
}

/**
 * MapLibre's VisibleRegion also carries farLeft, farRight, nearLeft and nearRight; only the bounds
 * exist here.
 */
data class VisibleRegion(val latLngBounds: LatLngBounds)

internal const val MAX_LATITUDE = 85.051128779806

/** Web Mercator in world units: x and y run 0 to 1 from the west and from the north edge. */
internal fun mercX(longitude: Double) = (longitude + 180) / 360

internal fun mercY(latitude: Double): Double {
    val phi = latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180
    return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2
}

internal fun lonOf(x: Double) = x * 360 - 180

internal fun latOf(y: Double) = atan(sinh(PI * (1 - 2 * y))) * 180 / PI
