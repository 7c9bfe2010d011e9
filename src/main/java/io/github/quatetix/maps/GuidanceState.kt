/*
 * Holds one immutable snapshot of navigation guidance: status flags, instruction text, distances
 * and time left, position and bearing, route, speed, stops and trip problems, plus the raw fix
 * with its accuracy and time. As a data class, changed states come from copy().
 */
package io.github.quatetix.maps

/**
 * With every default it is an idle state: inactive, no route, position or stops, and voice on.
 */
data class GuidanceState(
    val active: Boolean = false,
    val waiting: Boolean = false,
    val offRoute: Boolean = false,
    val rerouting: Boolean = false,
    val instruction: String = "",
    val nextMeters: Double = 0.0,
    val remainingMeters: Double = 0.0,
    val remainingSeconds: Double = 0.0,
    val position: Point? = null,
    val bearing: Double = 0.0,
    val route: Route? = null,
    val voice: Boolean = true,
    val message: String? = null,
    val voiceIssue: String? = null,
    val arrived: Boolean = false,
    val speedKmh: Double? = null,
    val speedLimit: PostedLimit? = null,
    val maneuver: String = "",
    val modifier: String = "",
    val stops: List<Place> = emptyList(),
    val destination: Place? = null,
    val tripIssue: String? = null,
    val rawPosition: Point? = null,
    val accuracyMeters: Float? = null,
    val fixTimeMilliseconds: Long? = null,
)
