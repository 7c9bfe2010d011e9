/*
 * Turns route data into displayed values: a posted speed limit, GPS speed in km/h, an automatic
 * camera zoom and the remaining trip time.
 */
package io.github.quatetix.maps

import org.maplibre.navigation.core.models.LegStep
import org.maplibre.navigation.core.models.MaxSpeed
import org.maplibre.navigation.core.models.RouteLeg
import org.maplibre.navigation.core.models.SpeedLimit
import org.maplibre.navigation.core.routeprogress.RouteProgress

internal fun postedLimit(value: MaxSpeed?): PostedLimit? {
    if (value == null || value.unknown == true) return null
    // No limit is shown as ∞ only when no speed is also given. Contradictory data yields null.
    if (value.none == true) return if (value.speed == null) PostedLimit("∞", "") else null
    return value.speed?.takeIf { it in 1..300 }?.let {
        when (value.unit) {
            SpeedLimit.Unit.KMPH -> PostedLimit(it.toString(), "km/h")
            SpeedLimit.Unit.MPH -> PostedLimit(it.toString(), "mph")
            else -> null
        }
    }
}

/**
 * Values outside 0 to 130 m/s are dropped. For example, 10 m/s gives 36 km/h.
 */
internal fun gpsSpeedKmh(metersPerSecond: Float?): Double? =
    metersPerSecond?.takeIf { it.isFinite() && it in 0f..130f }?.times(3.6)

internal fun navigationCameraZoom(base: Double, automatic: Boolean, nextMeters: Double, speedKmh: Double?, maneuver: String): Double {
    val safeBase = base.takeIf { it.isFinite() }?.coerceIn(17.0, 19.0) ?: 17.8
    if (!automatic) return safeBase
    // The zoom-in ramps from 0 at 450 m before a turn up to 0.9 at 80 m or less. At 265 m it is
    // 0.5 × 0.9 = 0.45.
    val turn = if (maneuver !in listOf("depart", "continue", "") && nextMeters.isFinite() && nextMeters >= 0.0) ((450 - nextMeters) / 370).coerceIn(0.0, 1.0) * .9 else 0.0
    // At fast speed with a distant maneuver, the camera zooms out to show more road.
    val highway = if ((speedKmh ?: 0.0) > 90 && nextMeters > 800) -.45 else 0.0
    return (safeBase + turn + highway).coerceIn(17.0, 19.2)
}

internal fun remainingTime(progress: RouteProgress): Double {
    val leg = progress.directionsRoute.legs[progress.legIndex]
    val step = leg.steps[progress.stepIndex]
    // The current step contributes its duration scaled by the share of distance left. Later steps
    // and later legs are then added in full.
    val current = if (step.distance > 0) step.duration * (progress.stepDistanceRemaining / step.distance).coerceIn(0.0, 1.0) else 0.0
    return (current +
        leg.steps.drop(progress.stepIndex + 1).sumOf(LegStep::duration) +
        progress.directionsRoute.legs.drop(progress.legIndex + 1).sumOf(RouteLeg::duration))
        .coerceAtLeast(0.0)
}
