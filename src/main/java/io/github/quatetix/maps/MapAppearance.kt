/*
 * Decides whether the map is drawn light or dark and which style URL to load. A saved name becomes
 * a MapAppearance, with null or unknown names falling back to AUTOMATIC. mapIsDark resolves
 * automatic mode by checking whether the sun is below the horizon at the given time and point.
 * mapStyleUrl swaps only the two built-in styles and returns any other URL unchanged.
 */
package io.github.quatetix.maps

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

enum class MapAppearance(val label: String, val detail: String) {
    LIGHT("Light", "Always use a light map"),
    DARK("Dark", "Always use a dark map"),
    AUTOMATIC("Sunrise and sunset", "Light by day, dark after sunset");

    companion object {
        /**
         * Matches the enum constant name exactly, so "dark" in lower case also falls back to
         * AUTOMATIC.
         */
        fun saved(value: String?) = entries.firstOrNull { it.name == value } ?: AUTOMATIC
    }
}

const val DARK_MAP_STYLE = "https://tiles.openfreemap.org/styles/dark"

fun builtInMapStyle(url: String): Boolean = url == Providers().style || url == DARK_MAP_STYLE

/**
 * A custom style URL is returned unchanged in both modes; only the two built-in URLs are switched
 * by dark.
 */
fun mapStyleUrl(url: String, dark: Boolean): String = if (builtInMapStyle(url)) {
    if (dark) DARK_MAP_STYLE else Providers().style
} else {
    url
}

fun mapIsDark(mode: MapAppearance, now: Long, point: Point): Boolean = when (mode) {
    MapAppearance.LIGHT -> false
    MapAppearance.DARK -> true
    MapAppearance.AUTOMATIC -> sunIsBelowHorizon(now, point)
}

// Approximates the solar elevation and compares it with the refraction-corrected horizon.
fun sunIsBelowHorizon(now: Long, point: Point): Boolean {
    val utc = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC)
    // UTC minutes since midnight; 14:30:30 gives 870.5.
    val minutes = utc.hour * 60.0 + utc.minute + utc.second / 60.0
    val yearFraction = 2 * PI / utc.toLocalDate().lengthOfYear() *
        (utc.dayOfYear - 1 + (minutes / 60.0 - 12) / 24)
    val declination = 0.006918 - 0.399912 * cos(yearFraction) + 0.070257 * sin(yearFraction) -
        0.006758 * cos(2 * yearFraction) + 0.000907 * sin(2 * yearFraction) -
        0.002697 * cos(3 * yearFraction) + 0.00148 * sin(3 * yearFraction)
    val equationOfTime = 229.18 *
        (7.5e-5 + 0.001868 * cos(yearFraction) - 0.032077 * sin(yearFraction) -
            0.014615 * cos(2 * yearFraction) - 0.040849 * sin(2 * yearFraction))
    // Adds 4 minutes per degree of longitude and wraps into 0 until 1440 even when negative: a raw
    // value of -100 becomes 1340.
    val solar = ((minutes + equationOfTime + 4.0 * point.longitude) % 1440.0 + 1440.0) % 1440.0
    // Hour angle in radians, zero at solar noon (720 solar minutes).
    val hour = Math.toRadians(solar / 4.0 - 180.0)
    val latitude = Math.toRadians(point.latitude)
    // This value is the cosine of the solar zenith angle, so a larger value means a higher sun.
    val elevation = sin(latitude) * sin(declination) +
        cos(latitude) * cos(declination) * cos(hour)
    return elevation < cos(Math.toRadians(90.833))
}
