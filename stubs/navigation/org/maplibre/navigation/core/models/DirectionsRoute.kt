// Stand-in for org.maplibre.navigation.core.models (MapLibre Navigation), which is not served:
// DirectionsRoute, RouteLeg, LegStep, StepManeuver, VoiceInstructions, BannerInstructions,
// BannerText, LegAnnotation, MaxSpeed, SpeedLimit, read from and written to the Directions API
// route object (OSRM, Valhalla format=osrm), and RouteOptions.
package org.maplibre.navigation.core.models

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.geojson.Point

/**
 * Reads and writes a Directions API route with org.json and keeps only the fields declared here.
 * The response's other fields, such as weights or step intersections, are dropped by fromJson and
 * left out by toJson. routeOptions is neither written nor read, so a route passed through JSON
 * comes back without it.
 */
data class DirectionsRoute(
    val distance: Double,
    val duration: Double,
    /** Encoded polyline of the whole route, precision 6. */
    val geometry: String,
    val legs: List<RouteLeg>,
    val routeOptions: RouteOptions? = null,
) {
    fun toJson(): String = JSONObject().apply {
        put("distance", distance); put("duration", duration); put("geometry", geometry)
        put("legs", JSONArray(legs.map { it.json() }))
    }.toString()

    companion object {
        @JvmStatic
        fun fromJson(json: String): DirectionsRoute {
            val o = JSONObject(json)
            return DirectionsRoute(
                o.getDouble("distance"), o.getDouble("duration"), o.getString("geometry"),
                o.getJSONArray("legs").objects().map(RouteLeg::from),
            )
        }
    }
}

data class RouteLeg(
    val distance: Double,
    val duration: Double,
    val steps: List<LegStep>,
    val annotation: LegAnnotation? = null,
) {
    internal fun json() = JSONObject().apply {
        put("distance", distance); put("duration", duration)
        put("steps", JSONArray(steps.map { it.json() }))
        annotation?.let { put("annotation", it.json()) }
    }

    internal companion object {
        fun from(o: JSONObject) = RouteLeg(
            o.getDouble("distance"), o.getDouble("duration"),
            o.getJSONArray("steps").objects().map(LegStep::from),
            o.optJSONObject("annotation")?.let(LegAnnotation::from),
        )
    }
}

/**
 * Per-segment values along a leg's geometry (one entry between each pair of consecutive points).
 */
data class LegAnnotation(
    val maxspeed: List<MaxSpeed>? = null,
) {
    internal fun json() = JSONObject().apply {
        maxspeed?.let { put("maxspeed", JSONArray(it.map(MaxSpeed::json))) }
    }

    internal companion object {
        /**
         * Only maxspeed is kept. The annotation's other per-segment arrays, such as distance,
         * duration and speed, are dropped when read and never written.
         */
        fun from(o: JSONObject) = LegAnnotation(o.optJSONArray("maxspeed")?.objects()?.map(MaxSpeed::from))
    }
}

/** One maxspeed annotation: {speed, unit}, {unknown: true} or {none: true}. */
data class MaxSpeed(
    val speed: Int? = null,
    val unit: SpeedLimit.Unit? = null,
    val unknown: Boolean? = null,
    val none: Boolean? = null,
) {
    internal fun json() = JSONObject().apply {
        putOpt("speed", speed); putOpt("unit", unit?.text); putOpt("unknown", unknown); putOpt("none", none)
    }

    internal companion object {
        fun from(o: JSONObject) = MaxSpeed(
            (o.opt("speed") as? Number)?.toInt(), o.text("unit")?.let(SpeedLimit.Unit::from),
            o.opt("unknown") as? Boolean, o.opt("none") as? Boolean,
        )
    }
}

class SpeedLimit private constructor() {
    enum class Unit(val text: String) {
        KMPH("km/h"), MPH("mph");

        companion object {
            fun from(text: String): Unit? = entries.firstOrNull { it.text.equals(text.trim(), ignoreCase = true) }
        }
    }
}

data class LegStep(
    val distance: Double,
    val duration: Double,
    /** Encoded polyline of this step, precision 6. */
    val geometry: String,
    val name: String? = null,
    val maneuver: StepManeuver,
    val voiceInstructions: List<VoiceInstructions>? = null,
    val bannerInstructions: List<BannerInstructions>? = null,
) {
    internal fun json() = JSONObject().apply {
        put("distance", distance); put("duration", duration); put("geometry", geometry)
        putOpt("name", name)
        put("maneuver", maneuver.json())
        voiceInstructions?.let { put("voiceInstructions", JSONArray(it.map(VoiceInstructions::json))) }
        bannerInstructions?.let { put("bannerInstructions", JSONArray(it.map(BannerInstructions::json))) }
    }

    internal companion object {
        fun from(o: JSONObject) = LegStep(
            o.getDouble("distance"), o.getDouble("duration"), o.optString("geometry"), o.text("name"),
            StepManeuver.from(o.getJSONObject("maneuver")),
            o.optJSONArray("voiceInstructions")?.objects()?.map(VoiceInstructions::from),
            o.optJSONArray("bannerInstructions")?.objects()?.map(BannerInstructions::from),
        )
    }
}

data class StepManeuver(
    val location: Point,
    /** "depart", "turn", "arrive", ... as the Directions API names them. */
    val type: String? = null,
    val modifier: String? = null,
    val instruction: String? = null,
    val exit: Int? = null,
) {
    internal fun json() = JSONObject().apply {
        put("location", JSONArray(listOf(location.longitude(), location.latitude())))
        putOpt("type", type); putOpt("modifier", modifier); putOpt("instruction", instruction); putOpt("exit", exit)
    }

    internal companion object {
        fun from(o: JSONObject) = StepManeuver(
            o.getJSONArray("location").point(), o.text("type"), o.text("modifier"), o.text("instruction"),
            (o.opt("exit") as? Number)?.toInt(),
        )
    }
}

data class VoiceInstructions(
    /** Metres before the end of the step at which to speak. */
    val distanceAlongGeometry: Double? = null,
    val announcement: String? = null,
) {
    internal fun json() = JSONObject().apply {
        putOpt("distanceAlongGeometry", distanceAlongGeometry); putOpt("announcement", announcement)
    }

    internal companion object {
        fun from(o: JSONObject) = VoiceInstructions(o.double("distanceAlongGeometry"), o.text("announcement"))
    }
}

data class BannerInstructions(
    /** Metres before the end of the step from which to show the banner. */
    val distanceAlongGeometry: Double,
    val primary: BannerText? = null,
) {
    internal fun json() = JSONObject().apply {
        put("distanceAlongGeometry", distanceAlongGeometry)
        primary?.let { put("primary", it.json()) }
    }

    internal companion object {
        fun from(o: JSONObject) = BannerInstructions(
            o.optDouble("distanceAlongGeometry", 0.0).takeIf { it.isFinite() } ?: 0.0,
            o.optJSONObject("primary")?.let(BannerText::from),
        )
    }
}

data class BannerText(val text: String) {
    internal fun json() = JSONObject().apply { put("text", text) }

    internal companion object {
        fun from(o: JSONObject) = BannerText(o.optString("text"))
    }
}

/** The request a route answers; coordinates are the start, the stops and the destination. */
data class RouteOptions(
    val baseUrl: String,
    val user: String,
    val profile: String,
    val coordinates: List<Point>,
    val language: String? = null,
    val voiceInstructions: Boolean? = null,
    val bannerInstructions: Boolean? = null,
)

private fun JSONObject.double(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { it.isFinite() }
private fun JSONObject.text(key: String): String? = if (isNull(key)) null else opt(key)?.toString()
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.point(): Point = Point.fromLngLat(getDouble(0), getDouble(1))
