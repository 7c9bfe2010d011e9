// Stand-in for org.maplibre.navigation.core.routeprogress.RouteProgress (MapLibre Navigation),
// which is not served: where a navigation engine has placed the user along a DirectionsRoute.
package org.maplibre.navigation.core.routeprogress

import org.maplibre.navigation.core.models.LegStep
import org.maplibre.navigation.core.models.RouteLeg
import org.maplibre.navigation.core.models.DirectionsRoute

data class RouteProgress(
    val directionsRoute: DirectionsRoute,
    val legIndex: Int,
    val stepIndex: Int,
    /** Metres left on the current step. */
    val stepDistanceRemaining: Double,
    /** Metres left on the current leg. */
    val legDistanceRemaining: Double,
    /** Metres left on the whole route. */
    val distanceRemaining: Double,
    /** Leg annotation values where the user is, when the leg has annotations. */
    val currentLegAnnotation: CurrentLegAnnotation? = null,
) {
    val currentLeg: RouteLeg get() = directionsRoute.legs[legIndex]
    val currentLegStep: LegStep get() = currentLeg.steps[stepIndex]
    val upcomingStep: LegStep? get() = currentLeg.steps.getOrNull(stepIndex + 1)
}
