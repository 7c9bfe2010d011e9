/*
 * Camera position, bearing, zoom and tilt for navigation.
 */
package io.github.quatetix.maps

data class NavigationPose(val point: Point, val bearing: Double, val zoom: Double, val tilt: Double)
