// Stand-in for org.maplibre.navigation.core.utils.ValidationUtils (MapLibre Navigation), which is
// not served.
package org.maplibre.navigation.core.utils

import org.maplibre.navigation.core.models.DirectionsRoute

object ValidationUtils {
    /**
     * Throws IllegalArgumentException when the route cannot be navigated: no legs, a leg without
     * steps, no geometry, or no RouteOptions asking for voice and banner instructions (the
     * milestones read them). Every caller passes [defaultMilestonesEnabled] true, the library's
     * default.
     */
    @JvmStatic
    fun validDirectionsRoute(directionsRoute: DirectionsRoute, defaultMilestonesEnabled: Boolean) {
        // Unlike the library, this checks even when defaultMilestonesEnabled is false.
        require(directionsRoute.legs.isNotEmpty() && directionsRoute.legs.all { it.steps.isNotEmpty() }) { "The route has no legs or steps." }
        require(directionsRoute.geometry.isNotBlank()) { "The route has no geometry." }
        val options = requireNotNull(directionsRoute.routeOptions) { "The route has no RouteOptions." }
        require(options.voiceInstructions == true && options.bannerInstructions == true) {
            "The route options must ask for voice and banner instructions."
        }
    }
}
