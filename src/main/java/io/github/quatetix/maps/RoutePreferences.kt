package io.github.quatetix.maps

/** Route options for avoiding tolls, highways and ferries; all off by default. */
data class RoutePreferences(
    val avoidTolls: Boolean = false,
    val avoidHighways: Boolean = false,
    val avoidFerries: Boolean = false,
)
