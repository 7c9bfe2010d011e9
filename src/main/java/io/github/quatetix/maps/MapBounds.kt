/*
 * Holds a latitude/longitude box with a midpoint and inclusive containment, checked when built.
 */
package io.github.quatetix.maps

data class MapBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    val center get() = Point((south + north) / 2, (west + east) / 2)
    operator fun contains(point: Point) =
        point.latitude in south..north && point.longitude in west..east

    init {
        val values = listOf(south, west, north, east)
        // Throws for non-finite values, latitude beyond ±85, longitude beyond ±180, or zero-width
        // or inverted sides; antimeridian-crossing boxes are rejected.
        require(
            values.all(Double::isFinite) &&
                south in -85.0..85.0 &&
                north in -85.0..85.0 &&
                west in -180.0..180.0 &&
                east in -180.0..180.0 &&
                south < north &&
                west < east,
        )
    }
}
