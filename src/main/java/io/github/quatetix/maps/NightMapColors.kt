/*
 * Fixed hex colors for the night map style's layers, roads and labels.
 */
package io.github.quatetix.maps

object NightMapColors {
    const val BACKGROUND = "#172332"; const val WATER = "#1D425D"; const val LAND = "#263E34"; const val URBAN = "#263344"
    const val BUILDING = "#3B4D61"; const val ROAD = "#92A9C0"; const val MAJOR = "#C4CFDB"; const val MOTORWAY = "#E5C58A"
    const val CASING = "#101D2B"; const val LABEL = "#F0F4FA"
}
