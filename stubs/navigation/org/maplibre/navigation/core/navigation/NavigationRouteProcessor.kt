// Stand-in for org.maplibre.navigation.core.navigation.NavigationRouteProcessor (MapLibre
// Navigation), which is not served: snaps a fix to the route's step geometries and turns the
// snapped place into a RouteProgress.
package org.maplibre.navigation.core.navigation

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import org.maplibre.navigation.core.models.DirectionsRoute
import org.maplibre.navigation.core.routeprogress.CurrentLegAnnotation
import org.maplibre.navigation.core.routeprogress.RouteProgress
import org.maplibre.spatialk.polyline.PolylineEncoding

/**
 * Where a fix lies on the route: the segment of a step of the current leg, and how far along it.
 */
internal class Snap(val step: Int, val segment: Int, val fraction: Double, val meters: Double, val latitude: Double, val longitude: Double, val bearing: Double)

internal class NavigationRouteProcessor(val route: DirectionsRoute) {
    // Per leg, per step: the step's points as (latitude, longitude) and the metres from its start
    // to each point.
    private val points: List<List<List<DoubleArray>>> = route.legs.map { leg ->
        leg.steps.mapIndexed { index, step ->
            val decoded = runCatching { PolylineEncoding.decode(step.geometry, 6) }.getOrNull().orEmpty().map { doubleArrayOf(it.latitude, it.longitude) }
            // A step without usable geometry runs straight from its maneuver to the next one.
            decoded.takeIf { it.size >= 2 } ?: run {
                val from = step.maneuver.location
                val to = (leg.steps.getOrNull(index + 1) ?: step).maneuver.location
                listOf(doubleArrayOf(from.latitude(), from.longitude()), doubleArrayOf(to.latitude(), to.longitude()))
            }
        }
    }
    private val along: List<List<DoubleArray>> = points.map { leg ->
        leg.map { line -> DoubleArray(line.size).also { for (i in 1 until line.size) it[i] = it[i - 1] + meters(line[i - 1], line[i]) } }
    }

    var legIndex = 0
        private set
    var stepIndex = 0
        private set
    private var segmentIndex = 0
    private var place: Snap? = null

    fun setIndex(leg: Int, step: Int) {
        legIndex = leg; stepIndex = step; segmentIndex = 0; place = null
    }

    /**
     * Searches the current leg from the last snapped segment on: the first segment within [radius]
     * opens a 100 m window, and the nearest segment inside it wins (ties go to the earlier one).
     * Null when none is within [radius].
     */
    fun snap(latitude: Double, longitude: Double, radius: Double): Snap? {
        val fix = doubleArrayOf(latitude, longitude)
        var best: Snap? = null
        var windowEnd = Double.POSITIVE_INFINITY
        var legMeters = 0.0
        for (step in points[legIndex].indices) {
            val line = points[legIndex][step]
            val lengths = along[legIndex][step]
            for (segment in 0 until line.size - 1) {
                val start = legMeters + lengths[segment]
                if (step < stepIndex || (step == stepIndex && segment < segmentIndex)) continue
                if (start > windowEnd) return best
                val candidate = project(fix, line[segment], line[segment + 1], step, segment)
                if (candidate.meters <= radius) {
                    if (windowEnd.isInfinite()) windowEnd = start + 100.0
                    if (best == null || candidate.meters < best.meters) best = candidate
                }
            }
            legMeters += lengths.last()
        }
        return best
    }

    /** Moves the current place to [snap] and builds the progress there. */
    fun advance(snap: Snap): RouteProgress {
        stepIndex = snap.step; segmentIndex = snap.segment; place = snap
        return progress()
    }

    /**
     * Progress at the current place: where the last fix on the route was snapped, or the step's
     * start.
     */
    fun progress(): RouteProgress {
        val snap = place
        val leg = route.legs[legIndex]
        val step = leg.steps[stepIndex]
        val lengths = along[legIndex][stepIndex]
        val total = lengths.last()
        val done = snap?.let { lengths[it.segment] + it.fraction * (lengths[it.segment + 1] - lengths[it.segment]) } ?: lengths[segmentIndex]
        val geometric = (total - done).coerceAtLeast(0.0)
        // The step's own distance is kept as the scale; the geometry only gives the share left.
        val stepRemaining = if (step.distance > 0 && total > 0) step.distance * geometric / total else geometric
        val legRemaining = stepRemaining + leg.steps.drop(stepIndex + 1).sumOf { it.distance }
        val routeRemaining = legRemaining + route.legs.drop(legIndex + 1).sumOf { it.distance }
        // Annotations run along the leg's geometry, in which each step after the first shares its
        // first point.
        val index = (0 until stepIndex).sumOf { points[legIndex][it].size - 1 } + (snap?.segment ?: segmentIndex)
        val annotation = leg.annotation?.let { CurrentLegAnnotation(it.maxspeed?.getOrNull(index)) }
        return RouteProgress(route, legIndex, stepIndex, stepRemaining, legRemaining, routeRemaining, annotation)
    }

    private fun project(fix: DoubleArray, a: DoubleArray, b: DoubleArray, step: Int, segment: Int): Snap {
        // Local flat metres around the fix; fine over the length of one segment.
        val scale = METERS_PER_DEGREE
        val cosine = cos(Math.toRadians(fix[0]))
        val ax = (a[1] - fix[1]) * cosine * scale; val ay = (a[0] - fix[0]) * scale
        val bx = (b[1] - fix[1]) * cosine * scale; val by = (b[0] - fix[0]) * scale
        val dx = bx - ax; val dy = by - ay
        val squared = dx * dx + dy * dy
        val t = if (squared > 0) (-(ax * dx + ay * dy) / squared).coerceIn(0.0, 1.0) else 0.0
        val bearing = if (squared > 0) (Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0 else Double.NaN
        return Snap(step, segment, t, hypot(ax + t * dx, ay + t * dy), a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), bearing)
    }

    private fun meters(a: DoubleArray, b: DoubleArray): Double {
        val cosine = cos(Math.toRadians((a[0] + b[0]) / 2))
        return METERS_PER_DEGREE * hypot((b[1] - a[1]) * cosine, b[0] - a[0])
    }

    private companion object {
        const val METERS_PER_DEGREE = 6_371_008.8 * Math.PI / 180
    }
}
