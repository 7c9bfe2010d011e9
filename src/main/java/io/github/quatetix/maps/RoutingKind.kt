/*
 * Routing engines with their display labels.
 */
package io.github.quatetix.maps

enum class RoutingKind(val label: String) { VALHALLA("Valhalla"), OSRM("OSRM (route preview)") }
