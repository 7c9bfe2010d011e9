// Stand-in for org.maplibre.navigation.core.offroute.OffRouteListener (MapLibre Navigation), which
// is not served.
package org.maplibre.navigation.core.offroute

import org.maplibre.navigation.core.location.Location

fun interface OffRouteListener {
    /** Called with the raw fix that lies farther from the route than the off-route radius. */
    fun userOffRoute(location: Location)
}
