/*
 * Prepares Overpass API queries for points of interest inside a map area and turns the JSON
 * replies into an InterestBatch. Areas are first sized with checkInterestArea, then grown for
 * prefetching or clipped for lookup, before interestQuery builds the query text. interestsFrom
 * checks and parses the reply, and encodeInterests and decodeInterests turn a batch into a stored
 * string and back. Both parsing paths run checkInterestJson before org.json sees the text.
 */
package io.github.quatetix.maps

import java.util.Locale
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject

internal const val INTEREST_PROVIDER = "https://overpass.private.coffee/api/interpreter"
/**
 * Queries ask for one element more than this, so a reply longer than the limit can be flagged as
 * truncated.
 */
internal const val INTEREST_LIMIT = 600
/**
 * Upper bound, in UTF-8 bytes, on a stored batch that decodeInterests will accept.
 */
internal const val INTEREST_CACHE_BYTES = 512 * 1024
/**
 * 24 hours in milliseconds, 86,400,000.
 */
internal const val INTEREST_MAX_AGE = 24 * 60 * 60 * 1_000L

fun checkInterestArea(area: MapBounds) {
    // Width is scaled by the cosine of the center latitude. At 60° a 0.2° span gives 0.2 × 111.32
    // × 0.5 ≈ 11.1 km. A 0.05° height is about 5.6 km, so the area is about 62 km² and passes.
    val kilometresPerDegree = 111.32
    val width = (area.east - area.west) * kilometresPerDegree *
        cos(Math.toRadians(area.center.latitude))
    val height = (area.north - area.south) * kilometresPerDegree
    require(width <= 12.0 && height <= 12.0 && width * height <= 64.0) {
        "Zoom in to a smaller area (up to 64 km²) before loading map details."
    }
}

// Grows the area to 1.7 times its size (at least about 4 km across), falling back to
// the original area when the grown one is no longer allowed.
fun interestPrefetchArea(area: MapBounds): MapBounds {
    checkInterestArea(area)
    val height = area.north - area.south
    val width = area.east - area.west
    // Each side gets this much added, so the new height is 2 × max(0.85h, ≈0.018°). For h = 0.05°
    // the padding is 0.0425 − 0.025 = 0.0175, giving 0.085°.
    val latitudePadding = maxOf(height * 0.85, 2.0 / 111.32) - height / 2
    val longitudePadding = maxOf(
        width * 0.85,
        2.0 / (cos(Math.toRadians(area.center.latitude)).coerceAtLeast(0.01) * 111.32),
    ) - width / 2
    val target = MapBounds(
        south = (area.south - latitudePadding).coerceAtLeast(-85.0),
        west = (area.west - longitudePadding).coerceAtLeast(-180.0),
        north = (area.north + latitudePadding).coerceAtMost(85.0),
        east = (area.east + longitudePadding).coerceAtMost(180.0),
    )
    // A grown area that breaks the size rule throws inside runCatching, and the caller's area is
    // returned unchanged.
    return target.takeIf { runCatching { checkInterestArea(it) }.isSuccess } ?: area
}

// Nothing is looked up below zoom 12; an oversized area is clipped to about 6 km
// around its center.
fun interestLookupArea(area: MapBounds, zoom: Double): MapBounds? {
    if (zoom < 12.0) return null
    if (runCatching { checkInterestArea(area) }.isSuccess) return area
    val center = area.center
    val latitudeLimit = 3.0 / 111.32
    // The result is intersected with the original box, so it never grows. The also call checks it
    // again and throws if it is still too large.
    val longitudeLimit = 3.0 / (111.32 * cos(Math.toRadians(center.latitude)).coerceAtLeast(0.01))
    return MapBounds(
        south = maxOf(area.south, center.latitude - latitudeLimit),
        west = maxOf(area.west, center.longitude - longitudeLimit),
        north = minOf(area.north, center.latitude + latitudeLimit),
        east = minOf(area.east, center.longitude + longitudeLimit),
    ).also(::checkInterestArea)
}

/**
 * CAMERA adds no subclass. distinct drops repeats, so {FOOD, HEALTH} gives restaurant, cafe,
 * fast_food, pharmacy, hospital.
 */
internal fun nativePoiSubclasses(kinds: Set<InterestKind>): List<String> =
    kinds.flatMap { when (it) {
        InterestKind.CAMERA -> emptyList()
        InterestKind.FUEL -> listOf("fuel")
        InterestKind.CHARGING -> listOf("charging_station")
        InterestKind.PARKING -> listOf("parking")
        InterestKind.FOOD -> listOf("restaurant", "cafe", "fast_food")
        InterestKind.SHOPPING -> listOf("supermarket", "convenience", "mall")
        InterestKind.HEALTH -> listOf("pharmacy", "hospital")
        InterestKind.ATTRACTIONS -> listOf("attraction", "museum", "viewpoint")
    } }.distinct()

fun interestQuery(area: MapBounds, kinds: Set<InterestKind>): String {
    checkInterestArea(area)
    require(kinds.isNotEmpty()) { "Choose speed cameras or a POI category first." }
    // Locale.US keeps a dot as the decimal separator whatever the device locale is.
    val bbox = "%.6f,%.6f,%.6f,%.6f".format(
        Locale.US, area.south, area.west, area.north, area.east,
    )
    return buildString {
        append("[out:json][timeout:15][maxsize:16777216];")
        // Cameras and the other kinds go in separate unions, each with its own out statement. Each
        // group can therefore return up to 601 elements, which interestsFrom allows for in
        // rawLimit.
        listOf(
            kinds.filter { it == InterestKind.CAMERA },
            kinds.filterNot { it == InterestKind.CAMERA },
        ).filter(List<InterestKind>::isNotEmpty).forEach { selected ->
            append("(")
            // Selectors are emitted in enum declaration order, not in set order.
            InterestKind.entries.filter(selected::contains).flatMap { it.selectors }.forEach {
                append(it).append("(").append(bbox).append(");")
            }
            // out center adds a center point to ways and relations, which interestsFrom reads for
            // non-node elements.
            append(");out center ").append(INTEREST_LIMIT + 1).append(";")
        }
    }
}

private fun cleanInterestText(value: String): String =
    value.filterNot(Char::isISOControl).trim().take(140)

fun interestsFrom(
    json: String,
    area: MapBounds,
    kinds: Set<InterestKind>,
    now: Long = System.currentTimeMillis(),
): InterestBatch {
    checkInterestJson(json)
    val root = JSONObject(json)
    // Any non-blank remark rejects the whole reply instead of keeping a partial result.
    require(root.optString("remark").isBlank()) {
        "Map details lookup was incomplete. Keep the previous area and try again later."
    }
    val elements = root.getJSONArray("elements")
    // The limit is 1202 when cameras come with another kind, because the query then has two out
    // statements. Otherwise it is 601.
    val rawLimit = if (InterestKind.CAMERA in kinds && kinds.size > 1) 2 * (INTEREST_LIMIT + 1)
    else INTEREST_LIMIT + 1
    require(elements.length() <= rawLimit) {
        "Too many map details returned. Zoom in and try again."
    }
    val ids = mutableSetOf<String>()
    val parsed = buildList<MapInterest?> {
        // Any failed require or missing field makes that one element null, and it is then dropped
        // without failing the batch.
        for (index in 0 until elements.length()) add(runCatching {
            val item = elements.getJSONObject(index)
            val sourceType = item.getString("type")
            require(sourceType in setOf("node", "way", "relation"))
            val sourceId = item.getLong("id")
            require(sourceId > 0)
            val tags = item.getJSONObject("tags")
            val kind = InterestKind.classify(tags) ?: return@runCatching null
            require(kind in kinds)
            require(kind != InterestKind.CAMERA || sourceType == "node")
            val center = if (sourceType == "node") item else item.getJSONObject("center")
            val point = Point(center.getDouble("lat"), center.getDouble("lon"))
            require(area.contains(point))
            val id = "$sourceType/$sourceId"
            // A repeated type/id is skipped, so the first occurrence wins.
            require(ids.add(id))
            val name = cleanInterestText(tags.optString("name")).ifBlank { kind.title }
            // The parts are joined with " · " and blanks are left out, for example "<title> ·
            // <street> · <number>".
            val detail = listOf(
                kind.title,
                cleanInterestText(tags.optString("addr:street")),
                cleanInterestText(tags.optString("addr:housenumber")),
            ).filter(String::isNotBlank).joinToString(" · ")
            MapInterest(id, kind, name, detail, point)
        }.getOrNull())
    }
    val entries = parsed.filterNotNull()
        .sortedBy { if (it.kind == InterestKind.CAMERA) 0 else 1 }
        .take(INTEREST_LIMIT)
    // The truncated flag counts raw elements, including ones dropped during parsing.
    return InterestBatch(area, kinds, now, entries, elements.length() > INTEREST_LIMIT)
}

fun encodeInterests(batch: InterestBatch): String = JSONObject().apply {
    put("version", 2)
    put("time", batch.fetchedAt)
    put("truncated", batch.truncated)
    // Bounds are stored as [south, west, north, east].
    put("bounds", JSONArray().put(batch.bounds.south).put(batch.bounds.west)
        .put(batch.bounds.north).put(batch.bounds.east))
    put("kinds", JSONArray(batch.kinds.map { it.name }))
    val values = JSONArray()
    batch.entries.forEach {
        values.put(JSONObject().put("id", it.id).put("kind", it.kind.name)
            .put("name", it.name).put("detail", it.detail)
            .put("lat", it.point.latitude).put("lon", it.point.longitude))
    }
    put("entries", values)
}.toString()

/**
 * Every failed check or parse error returns null instead of throwing.
 */
fun decodeInterests(json: String): InterestBatch? = runCatching {
    require(json.toByteArray(Charsets.UTF_8).size <= INTEREST_CACHE_BYTES)
    checkInterestJson(json)
    val root = JSONObject(json)
    // Both versions are read. A missing truncated field reads as false.
    require(root.getInt("version") in 1..2)
    val boundsArray = root.getJSONArray("bounds")
    val bounds = MapBounds(boundsArray.getDouble(0), boundsArray.getDouble(1), boundsArray.getDouble(2), boundsArray.getDouble(3))
    // Stored bounds must still pass the current size rule.
    checkInterestArea(bounds)
    val kindsArray = root.getJSONArray("kinds")
    require(kindsArray.length() in 1..InterestKind.entries.size)
    val kinds = List(kindsArray.length()) { InterestKind.valueOf(kindsArray.getString(it)) }.toSet()
    val array = root.getJSONArray("entries")
    require(array.length() <= INTEREST_LIMIT)
    val entries = List(array.length()) {
        val item = array.getJSONObject(it)
        val point = Point(item.getDouble("lat"), item.getDouble("lon"))
        require(bounds.contains(point))
        val kind = InterestKind.valueOf(item.getString("kind"))
        require(kind in kinds)
        val id = item.getString("id")
        // Accepts a positive id of up to 19 digits with no leading zero.
        require(Regex("(node|way|relation)/[1-9][0-9]{0,18}").matches(id))
        // Names and details are cleaned again, since stored text is not trusted to already be
        // cleaned.
        MapInterest(id, kind, cleanInterestText(item.getString("name")),
            cleanInterestText(item.getString("detail")), point)
    }
    require(entries.distinctBy { it.id }.size == entries.size)
    val savedAt = root.getLong("time")
    require(savedAt > 0)
    InterestBatch(bounds, kinds, savedAt, entries, root.optBoolean("truncated"),
        root.getInt("version"))
}.getOrNull()

private fun checkInterestJson(text: String) {
    // The cap counts UTF-16 characters, 2,097,152 of them, not bytes.
    require(text.length <= 2_097_152) { "Map details response is too large." }
    var depth = 0
    var inString = false
    var escaped = false
    // Brackets inside strings are skipped, and escapes are tracked so that \" does not end a
    // string. For {"a":[1]} the depth reaches 2 and returns to 0.
    for (character in text) {
        if (inString) {
            if (escaped) escaped = false
            else if (character == '\\') escaped = true
            else if (character == '"') inString = false
        } else when (character) {
            '"' -> inString = true
            '[', '{' -> {
                depth++
                require(depth <= 16) { "Map details response is too complex." }
            }
            ']', '}' -> {
                depth--
                require(depth >= 0) { "Map details response is invalid." }
            }
        }
    }
    // Only nesting and string closure are checked here. Full syntax errors surface later in the
    // JSONObject constructor.
    require(depth == 0 && !inString) { "Map details response is incomplete." }
}
