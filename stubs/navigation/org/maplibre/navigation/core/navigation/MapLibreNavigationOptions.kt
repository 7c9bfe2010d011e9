// Stand-in for org.maplibre.navigation.core.navigation.MapLibreNavigationOptions (MapLibre Navigation), which is
// not served: the options the stand-in engine reads, with the library's names and defaults.
package org.maplibre.navigation.core.navigation

data class MapLibreNavigationOptions(
    /** Routes must ask for voice and banner instructions; voice milestones are reported. */
    val defaultMilestonesEnabled: Boolean = true,
    /** Progress carries the fix moved onto the route line, with the line's bearing. */
    val snapToRoute: Boolean = true,
    val enableOffRouteDetection: Boolean = true,
    /** A fix farther than this from the route line is off route. */
    val offRouteThresholdRadiusMeters: Double = 50.0,
    /** Metres left on the last leg within which the caller may treat the trip as arrived. */
    val metersRemainingTillArrival: Double = 40.0,
)
