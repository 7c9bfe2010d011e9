package io.github.quatetix.maps

import org.maplibre.navigation.core.location.engine.LocationEngine

// What the host app asks guidance to be built for.
data class GuidanceRequest(
  val route: Route,
  val destination: Place,
  val providers: Providers,
  val travel: Travel,
  val preferences: RoutePreferences,
  val language: String,
  val voice: Boolean,
  // Replaces the default location engine when set.
  val engineOverride: LocationEngine? = null,
  // Intermediate stops still to visit.
  val stops: List<Place> = emptyList(),
  // When set, rerouting asks this for a fresh route from the current location; null means the default.
  val rerouteOverride: (suspend (currentLocation: Point, stops: List<Place>) -> Route?)? = null,
)
