// Stand-in for org.maplibre.navigation.core.routeprogress.ProgressChangeListener (MapLibre
// Navigation), which is not served.
package org.maplibre.navigation.core.routeprogress

import org.maplibre.navigation.core.location.Location

fun interface ProgressChangeListener {
    /** [location] is the fix snapped to the route when on route, else the raw fix. */
    fun onProgressChange(location: Location, routeProgress: RouteProgress)
}
