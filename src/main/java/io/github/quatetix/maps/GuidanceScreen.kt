/*
 * Draws the two guidance overlays from model.guidance: a banner above the map and a control bar
 * below it. Both only read the state. The banner dismisses trip issues through GuidanceSession.
 * The bar toggles voice, recenters and ends guidance through the model, and opens the stops editor
 * through the callback its caller passes in.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Top of the guidance screen: the next instruction or the waiting, rerouting and off-route states,
 * and trip and voice issues.
 */
@Composable
internal fun GuidanceBanner(model: MapsModel) {
    val state = model.guidance
    // Read during composition because the dismiss click runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.large, MaterialTheme.colorScheme.primaryContainer, shadowElevation = 4.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Waiting takes precedence over rerouting, and both replace the distance and
            // instruction. Only when neither holds does the next maneuver show, as distanceText of
            // nextMeters above the instruction text.
            when {
                state.waiting -> Text(state.message ?: "Waiting for a precise location.", style = MaterialTheme.typography.titleLarge)
                state.rerouting -> Text("Finding a new route…", style = MaterialTheme.typography.titleLarge)
                else -> {
                    Text(distanceText(state.nextMeters), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    Text(state.instruction, style = MaterialTheme.typography.titleLarge)
                }
            }
            // Hidden while rerouting, because the rerouting headline already covers the off-route
            // case.
            if (state.offRoute && !state.rerouting) Text("Off route. Return to the route or wait for a new one.", fontWeight = FontWeight.Bold)
            // A trip issue stays on screen until it is dismissed; the dismissal goes through
            // GuidanceSession with the captured context, not through the model.
            state.tripIssue?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton({ GuidanceSession.dismissTripIssue(context) }, content = NavigationComposableSingletons.dismissButton)
                }
            }
            // Voice problems are shown in small text with no dismiss button; the text goes away
            // only when the state drops the issue.
            state.voiceIssue?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Bottom of the guidance screen: remaining time and distance, arrival time, speed and limit, stops,
 * voice, recenter and End.
 */
@Composable
internal fun GuidanceBar(model: MapsModel, editStops: () -> Unit) {
    val state = model.guidance
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.large, shadowElevation = 6.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("${durationText(state.remainingSeconds)} · ${distanceText(state.remainingMeters)}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Arrival is the current time plus remainingSeconds, recomputed on each
                    // recomposition. For example, 900.0 s left at 14:00 shows 14:15 in the
                    // device's short time format.
                    val arrival = Date(System.currentTimeMillis() + (state.remainingSeconds * 1000).toLong())
                    Text("Arrive at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(arrival)}")
                    // The guidance service drops each stop from stops as it is reached, so the
                    // first entry is the next stop and the size is the count still ahead.
                    state.stops.firstOrNull()?.let { Text("Next stop: ${it.name} · ${state.stops.size} left", style = MaterialTheme.typography.bodySmall) }
                }
                state.speedKmh?.let { Text("${it.roundToInt()} km/h", style = MaterialTheme.typography.titleMedium) }
                state.speedLimit?.let {
                    // The trim keeps the text tidy when the unit is empty: a value of 50 with an
                    // empty unit gives "50", not "50 ".
                    val limit = "${it.value} ${it.unit}".trim()
                    // A white disc with a red ring and black text, drawn like a road sign. The
                    // semantics give screen readers the limit with its meaning spelled out.
                    Surface(Modifier.semantics { contentDescription = "Speed limit $limit" }, CircleShape, Color.White, Color.Black, border = BorderStroke(3.dp, Color(0xFFD32F2F))) {
                        Text(limit, Modifier.padding(10.dp), fontWeight = FontWeight.Bold)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label and the new value both come from model.voice, so one tap always flips
                // the current setting.
                TextButton({ model.voice(!model.voice) }) { Text(if (model.voice) "Turn voice off" else "Turn voice on") }
                TextButton(editStops) { Text("Stops") }
                // Recenter appears only after the camera has stopped following the guidance
                // position.
                if (!model.followGuidance) IconButton(model::recenter, content = NavigationComposableSingletons.recenterIcon)
                // End uses the error colour and stops guidance on the model directly, with no
                // confirmation.
                Button(model::stopGuidance, colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error), content = NavigationComposableSingletons.endButton)
            }
        }
    }
}
