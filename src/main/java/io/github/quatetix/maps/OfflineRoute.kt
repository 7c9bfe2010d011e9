/*
 * Computes an offline route with the BRouter engine and converts its track into a Route and a
 * Directions-API-style JSON route. calculateOfflineRoute sets up the profile and waypoints and
 * runs the engine. It then splits the track into legs at the node nearest each stop and turns the
 * engine's voice hints into steps. Each step is measured along the track line, with times taken
 * from the nodes. stepJson turns each step into maneuver, voice and banner JSON, and bearing,
 * spoken and polyline6 supply its angles, spoken distances and encoded geometry.
 */
package io.github.quatetix.maps

import btools.router.OsmNodeNamed
import btools.router.RoutingContext
import btools.router.RoutingEngine
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

// BRouter command → Directions API maneuver type/modifier.
private val maneuvers = mapOf(
    "TL" to "turn/left", "TSLL" to "turn/slight left", "TSHL" to "turn/sharp left", "TR" to "turn/right",
    "TSLR" to "turn/slight right", "TSHR" to "turn/sharp right", "KL" to "fork/left", "KR" to "fork/right",
    "TU" to "turn/uturn", "TRU" to "turn/uturn", "EL" to "off ramp/slight left", "ER" to "off ramp/slight right",
    "RNDB" to "roundabout/", "RNLB" to "roundabout/",
)

/**
 * from and to are indices into the track nodes; to is the next step's from, or equal to from for
 * an arrival.
 */
private class Step(val type: String, val modifier: String, val from: Int, val to: Int, val text: String)

/**
 * One offline route through [points] by BRouter on the tiles in [segments] with the profile for
 * [travel] in [profiles]. The engine goes to [started] before it runs, so that a cancelled caller
 * can terminate it; when [active] turns false the result is dropped, and an engine error becomes an
 * exception with its message.
 */
internal fun calculateOfflineRoute(
    segments: File,
    profiles: File,
    points: List<Point>,
    travel: Travel,
    preferences: RoutePreferences,
    active: () -> Boolean,
    started: (RoutingEngine) -> Unit,
): Route {
    val context = RoutingContext().apply {
        // Each travel mode maps to a profile file in profiles, named after it with a .brf
        // extension.
        val profile = when (travel) { Travel.CAR -> "aurora-car"; Travel.FOOT -> "aurora-foot"; Travel.BIKE -> "trekking" }
        localFunction = File(profiles, "$profile.brf").path
        // The three route preferences are passed to the profile as "1" or "0".
        keyValues = with(preferences) {
            mapOf("avoid_toll" to avoidTolls, "avoid_motorways" to avoidHighways, "avoid_ferries" to avoidFerries)
        }.mapValues { if (it.value) "1" else "0" }
    }
    val waypoints = points.mapIndexed { index, point ->
        OsmNodeNamed().apply {
            name = when (index) { 0 -> "from"; points.lastIndex -> "to"; else -> "via$index" }
            // BRouter's integer coordinates shift degrees so they are non-negative and scale them
            // by 1e6; longitude 14.5 becomes 194500000. The line conversion below reverses this.
            ilon = ((point.longitude + 180) * 1e6).roundToLong().toInt()
            ilat = ((point.latitude + 90) * 1e6).roundToLong().toInt()
        }
    }
    val engine = RoutingEngine(null, null, segments, waypoints, context)
    // Handed over before running, so the caller can terminate the engine while it runs.
    started(engine)
    if (active()) engine.doRun(0)
    // Checked again after the run, so a result that finishes after cancellation is dropped.
    if (!active()) throw CancellationException("Offline route cancelled.")
    engine.errorMessage?.let { throw IllegalStateException(it) }
    val track = engine.foundTrack
    val nodes = track.nodes
    val line = nodes.map { Point((it.iLat - 90_000_000) / 1e6, (it.iLon - 180_000_000) / 1e6) }
    // A stop is the track node nearest to it after the previous stop; the last node is the
    // destination.
    var previous = 0
    // Each stop searches only after the previous match, so stops stay in order along the track.
    // With three points, stop 1 is the nearest node in 1 until lastIndex and stop 2 is the last
    // node. An empty search range yields null, which the check below rejects.
    val ends = points.drop(1).mapIndexed { index, stop ->
        if (index == points.size - 2) nodes.lastIndex
        else (previous + 1 until nodes.lastIndex).minByOrNull { metersBetween(line[it], stop) }?.also { previous = it }
    }
    check(nodes.size >= 2 && null !in ends) { "No offline route found for these places." }
    val legs = ends.mapIndexed { leg, end ->
        val start = if (leg == 0) 0 else ends[leg - 1]!!
        val turns = (start until end!!).mapNotNull { node ->
            val hint = track.getVoiceHint(node)
            // Trailing digits are removed from the command before lookup. A node with no hint, or
            // with an unmapped command, gets empty type and modifier.
            val (type, modifier) = hint?.let { maneuvers[it.getCommandString(context.turnInstructionMode).trimEnd(Char::isDigit)] }
                ?.split('/') ?: listOf("", "")
            when {
                // The first node of a leg is always a depart step, which keeps the modifier only
                // for a turn.
                node == start -> "depart" to modifier.takeIf { type == "turn" }.orEmpty()
                // Other nodes without a known maneuver produce no step.
                type.isEmpty() -> null
                else -> type to modifier
            }?.let { (type, modifier) ->
                val text = if (modifier == "uturn") "Make a U-turn" else instruction(type, modifier, "", Math.abs(hint?.exitNumber ?: 0))
                Step(type, modifier, node, end, text)
            }
        }
        // Each step runs to the start of the next one; the last turn keeps the leg end. A
        // zero-length arrival step closes the leg.
        turns.zipWithNext { step, next -> Step(step.type, step.modifier, step.from, next.from, step.text) } + turns.last() +
            Step("arrive", "", end, end, if (leg == ends.lastIndex) "Arrive at destination" else "Arrive at stop ${leg + 1}")
    }
    // A step's distance is the sum of the track segments from its first node to its last.
    val meters = { step: Step -> (step.from until step.to).sumOf { metersBetween(line[it], line[it + 1]) } }
    // Duration is the difference of the node times at the step's two ends.
    val seconds = { step: Step -> (nodes[step.to].time - nodes[step.from].time).toDouble() }
    val legJson = legs.map { steps ->
        JSONObject().put("distance", steps.sumOf(meters)).put("duration", steps.sumOf(seconds)).put("summary", "")
            .put("steps", JSONArray(steps.mapIndexed { index, step -> stepJson(step, steps.getOrNull(index + 1), meters(step), seconds(step), line, travel) }))
    }
    val steps = legs.flatten()
    val distance = steps.sumOf(meters)
    val duration = steps.sumOf(seconds)
    // Weight is the duration, as weight_name states.
    val json = JSONObject().put("distance", distance).put("duration", duration).put("weight", duration)
        .put("weight_name", "duration").put("geometry", polyline6(line)).put("voiceLocale", "en-US").put("legs", JSONArray(legJson))
    return Route(line, distance, duration, steps.map { Direction(it.text, meters(it)) }, "Offline · ${travel.label}", json.toString(), true)
}

/**
 * A Directions API step; its voice and banner instructions announce [next], the arrival its own.
 */
private fun stepJson(step: Step, next: Step?, distance: Double, seconds: Double, line: List<Point>, travel: Travel): JSONObject {
    // The banner shows the next step, or the step itself for the final arrival.
    val coming = next ?: step
    // The near announcement comes 100 m before the maneuver by car and 30 m otherwise, never
    // further than the step's length.
    val near = minOf(distance, if (travel == Travel.CAR) 100.0 else 30.0)
    val voice = when {
        next == null -> emptyList()
        // A long step gets an early and a near announcement; for example 800 m by car gives "In
        // 800 meters, …" at 800 and the plain instruction at 100. At 150 m, only one announcement
        // is made at 150.
        distance > near + 100 -> listOf(distance to "In ${spoken(distance)}, ${next.text.replaceFirstChar(Char::lowercase)}", near to next.text)
        else -> listOf(distance to next.text)
    }
    val at = line[step.from]
    // Bearings are 0 at the route start and for a zero-length step, where no neighbouring node
    // applies.
    val before = if (step.from > 0) bearing(line[step.from - 1], at) else 0
    val after = if (step.to > step.from) bearing(at, line[step.from + 1]) else 0
    return JSONObject().put("distance", distance).put("duration", seconds).put("name", "")
        .put("geometry", polyline6(if (step.to > step.from) line.subList(step.from, step.to + 1) else listOf(at, at)))
        .put("mode", when (travel) { Travel.CAR -> "driving"; Travel.FOOT -> "walking"; Travel.BIKE -> "cycling" })
        .put("maneuver", JSONObject().put("location", JSONArray(listOf(at.longitude, at.latitude))).put("bearing_before", before)
            .put("bearing_after", after).put("type", step.type).put("modifier", step.modifier.ifEmpty { null }).put("instruction", step.text))
        .put("voiceInstructions", JSONArray(voice.map { (meters, text) ->
            JSONObject().put("distanceAlongGeometry", meters).put("announcement", text).put("ssmlAnnouncement", "<speak>$text</speak>")
        }))
        .put("bannerInstructions", JSONArray().put(JSONObject().put("distanceAlongGeometry", distance).put("primary",
            JSONObject().put("text", coming.text).put("type", coming.type).put("modifier", coming.modifier.ifEmpty { null }))))
}

/**
 * Kilometres keep one decimal, so 1500 gives "1.5 kilometers"; metres are cut down to tens, so 347
 * gives "340 meters".
 */
private fun spoken(meters: Double) =
    if (meters >= 1000) "%.1f kilometers".format(Locale.US, meters / 1000) else "${(meters / 10).toInt() * 10} meters"

private fun bearing(a: Point, b: Point): Int {
    val (la, lb, dl) = listOf(a.latitude, b.latitude, b.longitude - a.longitude).map(Math::toRadians)
    // Initial great-circle bearing; adding 360 before the modulo maps it into 0..359, so due east
    // is 90.
    return (Math.toDegrees(atan2(sin(dl) * cos(lb), cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dl))) + 360).toInt() % 360
}

/** Encoded polyline at precision 6 (the Directions API's polyline6). */
internal fun polyline6(points: List<Point>) = buildString {
    // Each point is stored as the difference from the previous one, starting from 0,0, latitude
    // first.
    var last = longArrayOf(0, 0)
    points.forEach { point ->
        val here = longArrayOf((point.latitude * 1e6).roundToLong(), (point.longitude * 1e6).roundToLong())
        for (i in 0..1) {
            // Zigzag step: the value is shifted left, and negatives are inverted, so the sign sits
            // in the lowest bit; -1 becomes 1 and 1 becomes 2.
            var value = (here[i] - last[i]).let { if (it < 0) (it shl 1).inv() else it shl 1 }
            while (value >= 0x20) {
                // Five bits are emitted per character, with 0x20 set while more chunks follow, and
                // 63 is added to make the character printable; a delta of 1 becomes "A".
                append(((0x20L or (value and 0x1f)) + 63).toInt().toChar())
                value = value shr 5
            }
            append((value + 63).toInt().toChar())
        }
        last = here
    }
}
