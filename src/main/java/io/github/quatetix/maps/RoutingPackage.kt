/*
 * A tile with its probed byte size and optional version validator.
 */
package io.github.quatetix.maps

data class RoutingPackage(val tile: RoutingTile, val bytes: Long, val validator: String?)
