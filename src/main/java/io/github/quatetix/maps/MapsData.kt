/*
 * Turns geocoder and router JSON into the app's Place and Route values, builds routing requests,
 * and keeps the search history and the saved-places list, which are stored as JSON. Parsing is
 * defensive throughout: each feature, route or stored entry is read inside runCatching, so a bad
 * entry is dropped instead of failing the whole response. Size caps on arrays, strings and point
 * counts bound the work done on any one response. placeJson writes the same name, detail, lat and
 * lon keys that savedFrom reads back.
 */
package io.github.quatetix.maps

import java.net.URI
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.navigation.core.models.DirectionsRoute
import org.maplibre.spatialk.polyline.PolylineEncoding

/**
 * Upper bound on a trimmed search query's length; historyFrom and rememberSearch keep only queries
 * of 2 to this many characters.
 */
internal const val MaxSearchLength = 200

/**
 * Cap on stored search history, applied both when reading it and after adding a query.
 */
internal const val MaxHistoryEntries = 50

/**
 * Only this many leading entries of the saved-places array are read back.
 */
internal const val MaxSavedPlacesStored = 200

/**
 * valhallaRequest rejects more stops than this, so a request carries at most this plus two
 * locations.
 */
internal const val MaxIntermediatePoints = 8

/**
 * The tag is parsed with Locale.forLanguageTag, and the branch is chosen by its language subtag
 * only, so any region part of the tag is ignored.
 */
internal fun navigationLanguage(tag: String): String = when (Locale.forLanguageTag(tag).language) {
    "" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    else -> ""
}

/**
 * The check runs on the parsed URI, but the string given is what is returned. An unparseable value
 * gives a null uri, which fails the require with IllegalArgumentException rather than
 * URISyntaxException. Port -1 means no explicit port.
 */
internal fun httpsEndpoint(value: String): String {
    val uri = runCatching { URI(value) }.getOrNull()
    require(uri?.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
        uri.rawQuery == null && uri.rawFragment == null &&
        (uri.port == -1 || uri.port in 1..65535)) {
        "Use an HTTPS provider URL without credentials, query or fragment."
    }
    return value.trimEnd(*charArrayOf())
}

internal fun coordinateQuery(text: String) = text.trim().split(',').map { it.trim() }
    .takeIf { it.size == 2 }
    ?.runCatching { Point(this[0].toDouble(), this[1].toDouble()) }?.getOrNull()

/**
 * Only the first eight features are examined, so a skipped feature is not replaced by a later one.
 */
internal fun placesFrom(json: String): List<Place> {
    val features = JSONObject(json).getJSONArray("features")
    return (0 until minOf(features.length(), 8)).mapNotNull { index ->
        runCatching {
            val feature = features.getJSONObject(index)
            val properties = feature.getJSONObject("properties")
            val geometry = feature.getJSONObject("geometry")
            require(geometry.getString("type") == "Point")
            val coordinates = geometry.getJSONArray("coordinates")
            // GeoJSON orders coordinates as longitude then latitude, so the indices are swapped
            // here.
            val point = Point(coordinates.getDouble(1), coordinates.getDouble(0))
            // Detail keeps the non-blank fields in this fixed order, each cut to 160 characters,
            // with exact repeats such as a city equal to its state dropped.
            val detail = listOf("street", "housenumber", "postcode", "city", "state", "country")
                .map { properties.optString(it).take(160) }
                .filter(String::isNotBlank).distinct().joinToString("")
            // The title falls back from name to street to point.coordinate.
            Place(properties.optString("name").ifBlank { properties.optString("street").ifBlank { point.coordinate } }.take(160), detail, point)
        }.getOrNull()
    }
}

/**
 * Cannot hit an empty list, because routesFrom throws when no route survives.
 */
internal fun routeFrom(json: String) = routesFrom(json).first()

internal fun routesFrom(json: String): List<Route> {
    val response = JSONObject(json)
    require(response.optString("code") == "") { "No route found for these places and travel mode." }
    val routeList = response.getJSONArray("routes")
    // More than ten routes is rejected outright rather than truncated.
    require(routeList.length() in 1..10) { "No usable route found." }
    val routes = (0 until routeList.length()).mapNotNull { index ->
        runCatching {
            val route = routeList.getJSONObject(index)
            // Geometry is either an encoded polyline string, decoded at precision 6, or a GeoJSON
            // object holding [longitude, latitude] pairs.
            val geometry = route.opt("geometry") as? String
            val line = if (geometry != null) {
                require(geometry.length <= 1_000_000)
                PolylineEncoding.decode(geometry, 6).map { Point(it.latitude, it.longitude) }
            } else {
                val coordinates = route.getJSONObject("geometry").getJSONArray("coordinates")
                require(coordinates.length() in 2..100_000)
                (0 until coordinates.length()).map { coordinates.getJSONArray(it) }
                    .map { Point(it.getDouble(1), it.getDouble(0)) }
            }
            require(line.size in 2..100_000) { "The route geometry is invalid or too large." }
            val distance = route.getDouble("distance")
            val duration = route.getDouble("duration")
            require(distance.isFinite() && duration.isFinite() && distance > 0 && duration > 0)
            val steps = mutableListOf<Direction>()
            val routeLegs = route.getJSONArray("legs")
            val legSummaries = mutableListOf<String>()
            require(routeLegs.length() in 1..100)
            for (legIndex in 0 until routeLegs.length()) {
                val routeLeg = routeLegs.getJSONObject(legIndex)
                legSummaries += routeLeg.optString("summary").take(160)
                val stepList = routeLeg.getJSONArray("steps")
                // The step limit counts steps across all legs, so it is checked before each leg's
                // steps are appended.
                require(steps.size + stepList.length() <= 10_000)
                for (stepIndex in 0 until stepList.length()) {
                    val item = stepList.getJSONObject(stepIndex)
                    val maneuver = item.getJSONObject("maneuver")
                    val stepDistance = item.getDouble("distance")
                    require(stepDistance.isFinite() && stepDistance >= 0)
                    // An instruction supplied by the service wins, and only a blank one is built
                    // locally from the maneuver type, modifier, road name and exit.
                    val text = maneuver.optString("instruction").take(500).ifBlank {
                        instruction(
                            maneuver.optString("type"), maneuver.optString("modifier"),
                            item.optString("name"), maneuver.optInt("exit")
                        )
                    }
                    steps += Direction(text, stepDistance)
                }
            }
            require(steps.isNotEmpty())
            // Keep the raw route for navigation only if the navigation model parses it and every step geometry decodes.
            val navigation = if (geometry != null) runCatching {
                val directionsRoute = DirectionsRoute.fromJson(route.toString())
                require(directionsRoute.legs.isNotEmpty() && directionsRoute.legs.all { it.steps.isNotEmpty() })
                var points = 0
                directionsRoute.legs.flatMap { it.steps }.forEach { step ->
                    require(step.duration.isFinite() && step.duration >= 0)
                    val decoded = PolylineEncoding.decode(step.geometry, 6)
                    points += decoded.size
                    // Points are totalled over every step of every leg, so the limit applies to
                    // the whole route.
                    require(decoded.isNotEmpty() && points <= 250_000)
                    decoded.forEach { Point(it.latitude, it.longitude) }
                }
                directionsRoute.toJson()
            }.getOrNull() else null
            Route(
                line, distance, duration, steps,
                legSummaries.filter(String::isNotBlank).distinct().joinToString("").take(300),
                navigation
            )
        }.getOrNull()
    }.distinctBy { it.points }.sortedBy(Route::seconds)
    return routes.take(3).also {
        require(it.isNotEmpty()) { "The routing service returned no valid route. Try again or change provider." }
    }
}

internal fun valhallaRequest(
    start: Point,
    end: Point,
    travel: Travel,
    preferences: RoutePreferences,
    language: String,
    stops: List<Point> = emptyList()
): String {
    // With two stops, for example, the locations array holds start, both stops and end, in that
    // order.
    require(stops.size <= MaxIntermediatePoints) { "Add up to eight intermediate stops." }
    val costing = when (travel) {
        Travel.CAR -> "auto"
        Travel.FOOT -> "pedestrian"
        Travel.BIKE -> "bicycle"
    }
    // 0.0 asks the costing to avoid ferries and 0.5 leaves them neutral. The toll and highway
    // options are only added for cars.
    val options = JSONObject().put("use_ferry", if (preferences.avoidFerries) 0.0 else 0.5)
    if (travel == Travel.CAR) {
        options.put("use_tolls", if (preferences.avoidTolls) 0.0 else 0.5)
            .put("use_highways", if (preferences.avoidHighways) 0.0 else 0.5)
    }
    return JSONObject()
        .put("locations", JSONArray().apply {
            (listOf(start) + stops + end).forEach {
                put(JSONObject().put("lat", it.latitude).put("lon", it.longitude).put("type", "break"))
            }
        })
        .put("costing", costing)
        .put("costing_options", JSONObject().put(costing, options))
        .put("format", "")
        .put("shape_format", "polyline6")
        .put("filters", JSONObject()
            .put("action", "include")
            .put("attributes", JSONArray(listOf(
                "shape_attributes.length", "shape_attributes.time", "shape_attributes.speed_limit"
            ))))
        .put("alternates", if (stops.isEmpty()) 2 else 0)
        .put("voice_instructions", true)
        .put("banner_instructions", true)
        .put("language", language.take(35)).put("units", "kilometers").toString()
}

/**
 * Malformed JSON yields an empty list. Non-string entries and entries with control characters are
 * dropped, and the kept queries are trimmed. Duplicates are removed case-sensitively.
 */
internal fun historyFrom(json: String) = runCatching {
    val array = JSONArray(json)
    (0 until minOf(array.length(), MaxHistoryEntries)).mapNotNull { array.opt(it) as? String }
        .map { it.trim() }.filter { it.length in 2..MaxSearchLength && it.none(Char::isISOControl) }
        .distinct()
}.getOrDefault(emptyList())

internal fun rememberSearch(history: List<String>, query: String): List<String> {
    val cleaned = query.trim()
    // An unusable query leaves the history unchanged rather than failing.
    if (cleaned.length !in 2..MaxSearchLength || cleaned.any(Char::isISOControl)) return history
    // Moves the query to the front and drops case-insensitive repeats: history [Berlin, Paris]
    // with " paris " becomes [paris, Berlin].
    return (listOf(cleaned) + history.filterNot { it.equals(cleaned, true) })
        .take(MaxHistoryEntries)
}

internal fun instruction(type: String, modifier: String, name: String, exit: Int = 0) = run {
    // "slight-left" becomes "slight left", cut to 40 characters.
    val direction = modifier.replace('-', ' ').take(40)
    val action = when (type) {
        "depart" -> "Start${if (direction.isBlank()) "" else " $direction"}"
        "arrive" -> "Arrive at destination"
        "turn", "end of road" -> "Turn $direction"
        "roundabout", "rotary" -> "Enter the roundabout${if (exit > 0) " and take exit $exit" else ""}"
        "merge" -> "Merge $direction"
        "fork" -> "Keep $direction"
        "on ramp" -> "Take the ramp $direction"
        "off ramp" -> "Take the exit $direction"
        else -> "Continue${if (direction.isBlank()) "" else " $direction"}"
    }.trim()
    // The road name, up to 160 characters, is appended unless it is blank or the step is an
    // arrival.
    action + if (name.isBlank() || type == "arrive") "" else "" + name.take(160)
}

internal fun distanceText(meters: Double) = when {
    // The branch is picked before rounding, so 999.6 m is shown as 1000 in the metre form.
    meters < 1000 -> "${meters.roundToInt()}"
    else -> "".format(Locale.getDefault(), meters / 1000)
}

/**
 * Minutes are rounded, with a floor of one, so 29 s gives 0.48, which rounds to 0 and is shown as
 * 1 min. An hours part is only prefixed from 60 minutes up.
 */
internal fun durationText(seconds: Double) = (seconds / 60).roundToInt().coerceAtLeast(1).let {
    "${if (it >= 60) "${it / 60}" else ""}${it % 60} min"
}

internal fun placeJson(place: Place) = JSONObject().put("name", place.name)
    .put("detail", place.detail).put("lat", place.point.latitude).put("lon", place.point.longitude)

/**
 * Malformed JSON gives an empty list, and each entry missing name, detail, lat or lon is skipped
 * on its own.
 */
internal fun savedFrom(json: String) = runCatching {
    val array = JSONArray(json)
    (0 until minOf(array.length(), MaxSavedPlacesStored)).mapNotNull {
        runCatching {
            val item = array.getJSONObject(it)
            Place(item.getString("name"), item.getString("detail"), Point(item.getDouble("lat"), item.getDouble("lon")))
        }.getOrNull()
    }
}.getOrDefault(emptyList())
