// Stand-in for org.maplibre.navigation.core.location.Location (MapLibre Navigation), which is not
// served: one position fix as location engines report it.
package org.maplibre.navigation.core.location

data class Location(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val altitude: Double? = null,
    val altitudeAccuracyMeters: Float? = null,
    val speedAccuracyMetersPerSeconds: Float? = null,
    val bearingAccuracyDegrees: Float? = null,
    val speedMetersPerSeconds: Float? = null,
    /** Degrees clockwise from north, 0 to 360. */
    val bearing: Float? = null,
    /** Fix time, milliseconds since the epoch. */
    val timeMilliseconds: Long? = null,
)
