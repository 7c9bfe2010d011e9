/*
 * Converts the app's routing values into Android for Cars App Library types and chooses the host
 * validator. Distances and times are clamped before they reach Distance and TravelEstimate.
 * carStep maps a GuidanceState's maneuver and modifier strings onto Maneuver types.
 */
package io.github.quatetix.maps

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.validation.HostValidator
import java.util.TimeZone

fun mapsHostValidator(context: Context): HostValidator {
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // Debuggable builds accept any host; other builds accept only hosts listed in the library's
    // sample allowlist resource.
    return if (debuggable) {
        HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
    } else {
        HostValidator.Builder(context)
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
            .build()
    }
}

fun carDistance(meters: Double): Distance {
    // NaN or infinite input becomes 0; any other value is clamped to 0..40,000,000 m, so -5.0
    // becomes 0.0.
    val safeMeters = if (meters.isFinite()) meters.coerceIn(0.0, 40_000_000.0) else 0.0
    return Distance.create(safeMeters, Distance.UNIT_METERS)
}

fun carEstimate(meters: Double, seconds: Double): TravelEstimate {
    // Seconds are truncated and capped at one year. NaN or infinity gives -1, which is passed as
    // the remaining time while the arrival time is taken as now. For example, 90.7 gives 90 and an
    // arrival 90,000 ms from now.
    val remaining = if (seconds.isFinite()) seconds.toLong().coerceIn(0L, 365L * 24 * 60 * 60) else -1L
    return TravelEstimate.Builder(
        carDistance(meters),
        DateTimeWithZone.create(
            System.currentTimeMillis() + remaining.coerceAtLeast(0L) * 1_000L,
            TimeZone.getDefault(),
        ),
    )
        .setRemainingTimeSeconds(remaining)
        .build()
}

fun carStep(state: GuidanceState, demo: Boolean = false): Step {
    val maneuver = when (state.maneuver) {
        "depart" -> Maneuver.TYPE_DEPART
        "arrive" -> Maneuver.TYPE_DESTINATION
        "turn" -> when (state.modifier) {
            "left" -> Maneuver.TYPE_TURN_NORMAL_LEFT
            "right" -> Maneuver.TYPE_TURN_NORMAL_RIGHT
            "slight left" -> Maneuver.TYPE_TURN_SLIGHT_LEFT
            "slight right" -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
            "sharp left" -> Maneuver.TYPE_TURN_SHARP_LEFT
            "sharp right" -> Maneuver.TYPE_TURN_SHARP_RIGHT
            else -> Maneuver.TYPE_UNKNOWN
        }
        "continue", "new name" -> if (state.modifier.isBlank() || state.modifier == "straight") {
            Maneuver.TYPE_STRAIGHT
        } else {
            Maneuver.TYPE_UNKNOWN
        }
        else -> Maneuver.TYPE_UNKNOWN
    }
    val prefix = if (demo) "Demo · " else ""
    // A blank instruction falls back to the message, then to fixed text. The text is cut to 160
    // characters before the demo prefix is added.
    return Step.Builder(prefix + (state.instruction.ifBlank { state.message ?: "Follow the route" }).take(160))
        .setManeuver(Maneuver.Builder(maneuver).build())
        .build()
}
