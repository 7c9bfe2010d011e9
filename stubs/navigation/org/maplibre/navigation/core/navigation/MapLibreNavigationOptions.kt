// Stand-in for org.maplibre.navigation.core.navigation.MapLibreNavigationOptions (MapLibre
// Navigation), which is not served: the option the app reads, with the library's name and default.
package org.maplibre.navigation.core.navigation

data class MapLibreNavigationOptions(
    /** Metres left on the last leg within which the caller may treat the trip as arrived. */
    val metersRemainingTillArrival: Double = 40.0,
)
