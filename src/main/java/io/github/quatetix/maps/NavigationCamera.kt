/*
 * Blends two camera poses at a fraction between 0 and 1 for animation, and derives the camera's
 * top padding as 36% of a view height, treating negative heights as 0.
 */
package io.github.quatetix.maps

internal fun interpolatePose(a: NavigationPose, b: NavigationPose, fraction: Double): NavigationPose {
    if (fraction <= 0.0) return a
    if (fraction >= 1.0) return b
    val value = fraction.coerceIn(0.0, 1.0)
    fun mix(x: Double, y: Double) = x + (y - x) * value
    // Interpolates along the shorter way around the circle, result in [0, 360)
    fun angle(x: Double, y: Double) = ((mix(x, x + ((y - x + 540) % 360 - 180)) % 360) + 360) % 360
    // Longitude is shifted by 180 so the wraparound works in [-180, 180). For example, halfway
    // from 179 to -179 gives 359 and 1, which blend to 0, and shifting back gives -180.
    return NavigationPose(Point(mix(a.point.latitude, b.point.latitude), angle(a.point.longitude + 180, b.point.longitude + 180) - 180), angle(a.bearing, b.bearing), mix(a.zoom, b.zoom), mix(a.tilt, b.tilt))
}

internal fun navigationTopPadding(height: Int): Double = height.coerceAtLeast(0) * 0.36
