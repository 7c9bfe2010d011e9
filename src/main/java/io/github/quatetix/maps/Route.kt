package io.github.quatetix.maps

/** One calculated route: the geometry to draw plus the headline numbers and steps. */
data class Route(
    val points: List<Point>,
    val meters: Double,
    val seconds: Double,
    val steps: List<Direction>,
    val summary: String = "",
    // Navigation JSON stored with the route, if any.
    val navigationJson: String? = null,
    // True when the route was calculated offline.
    val offline: Boolean = false,
)
