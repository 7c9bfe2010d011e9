/*
 * Parses geo: and google.navigation: links into a destination and opens it in the model. A
 * coordinate query with an optional parenthesised label becomes a ready place. Any other text is
 * kept for a search.
 */
package io.github.quatetix.maps

import java.net.URLDecoder

/**
 * runCatching turns decoding failures, such as malformed percent escapes, into null.
 */
fun navigationDestination(value: String?): NavigationDestination? = runCatching {
    if (value == null || value.length > 4096) return@runCatching null
    val scheme = value.substringBefore(':').lowercase()
    if (scheme != "geo" && scheme != "google.navigation") return@runCatching null
    val schemeSpecificPart = value.substringAfter(':').substringBefore('#')
    // geo carries parameters after '?', while google.navigation carries them directly.
    val qValue = (if (scheme == "geo") schemeSpecificPart.substringAfter('?', "") else schemeSpecificPart.removePrefix("?"))
        .split('&').find { it.substringBefore('=') == "q" }?.substringAfter('=', "")
    if (scheme == "google.navigation" && qValue == null) return@runCatching null
    // Without q, the part before '?' is used. For example, "geo:48.1,11.5" decodes to "48.1,11.5".
    val encoded = if (qValue != schemeSpecificPart.substringBefore('?')) qValue ?: schemeSpecificPart.substringBefore('?') else qValue
    val query = URLDecoder.decode(encoded, "UTF-8").trim()
    if (query.isBlank() || query.length > 512 || query.any(Char::isISOControl)) return@runCatching null
    val coordinatePart = query.substringBefore('(').trim()
    val coordinate = coordinateQuery(coordinatePart)
    // A numeric pair that coordinateQuery rejected is an invalid coordinate, not a search text
    if (coordinate == null && coordinatePart.split(',').let { it.size == 2 && it.all { part -> part.trim().toDoubleOrNull() != null } }) return@runCatching null
    // "48.1,11.5(Home)" gives the label "Home", capped at 160 characters. A blank label falls back
    // to the coordinate text.
    val label = query.substringAfter('(', "").removeSuffix(")").trim().take(160)
    NavigationDestination(query, coordinate?.let { Place(label.ifBlank { it.coordinate }, "Shared location", it) })
}.getOrNull()

/**
 * While guidance is active, a message is set and nothing is opened.
 */
fun openDestination(model: MapsModel, value: NavigationDestination) = with(model) {
    if (guidance.active) {
        message = "Stop the current trip before choosing another destination."
    } else if (value.place != null) {
        select(value.place)
    } else {
        query = value.query
        search()
    }
}
