/*
 * Hands the tile list to probeRouting and returns its packages unchanged.
 */
package io.github.quatetix.maps

internal fun probeRoutingTiles(tiles: List<RoutingTile>): List<RoutingPackage> = probeRouting(tiles)
