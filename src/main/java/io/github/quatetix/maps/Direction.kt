/*
 * Pairs an instruction text with a distance in meters.
 */
package io.github.quatetix.maps

data class Direction(
    val instruction: String,
    val meters: Double,
)
