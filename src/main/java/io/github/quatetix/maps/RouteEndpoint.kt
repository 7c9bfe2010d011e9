package io.github.quatetix.maps

/** Which end of a route is meant. */
enum class RouteEndpoint { START, DESTINATION }
