/*
 * Turns a route's stored navigation JSON into a navigation-ready DirectionsRoute by attaching
 * route options built from the routing provider, travel mode and language, then validating it.
 */
package io.github.quatetix.maps

import org.maplibre.navigation.core.models.DirectionsRoute
import org.maplibre.navigation.core.models.RouteOptions
import org.maplibre.navigation.core.utils.ValidationUtils

fun navigationRoute(route: Route, providers: Providers, language: String, travel: Travel): DirectionsRoute {
    // Throws IllegalArgumentException when the route carries no navigation JSON.
    val json = requireNotNull(route.navigationJson)
    val parsed = DirectionsRoute.fromJson(json)
    val baseUrl = providers.routing
    val profile = when (travel) {
        Travel.CAR -> "driving"
        Travel.FOOT -> "walking"
        Travel.BIKE -> "cycling"
    }
    // Waypoints are the first leg's start followed by each leg's end, so a two-leg route yields
    // three coordinates.
    val coordinates = listOf(parsed.legs.first().steps.first().maneuver.location) + parsed.legs.map { leg -> leg.steps.last().maneuver.location }
    val options = RouteOptions(
        baseUrl = baseUrl,
        user = "Aurora",
        profile = profile,
        coordinates = coordinates,
        language = language,
        voiceInstructions = true,
        bannerInstructions = true,
    )
    val prepared = parsed.copy(routeOptions = options)
    ValidationUtils.validDirectionsRoute(prepared, true)
    return prepared
}
