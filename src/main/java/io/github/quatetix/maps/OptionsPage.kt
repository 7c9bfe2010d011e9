/*
 * Compose options page for the maps app, built from the shared settings components. Most groups
 * read their state from MapsModel and write each change straight back to it. The provider group is
 * the exception: it edits local copies and applies them only when Save is pressed, then shows the
 * outcome below the button.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle
import java.util.Locale

/** The language tags MapsModel.language accepts, with their names; empty is the device language. */
private val languages = listOf("" to "Device language", "en-US" to "English", "sl-SI" to "Slovenščina", "de-DE" to "Deutsch", "it-IT" to "Italiano", "hr-HR" to "Hrvatski")

/**
 * Each triple is a label, its selected state and its click action, shown as a chip in a row that
 * wraps.
 */
@Composable
private fun Choices(vararg choices: Triple<String, Boolean, () -> Unit>) = FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    choices.forEach { (label, selected, onClick) -> FilterChip(selected, onClick, { Text(label) }) }
}

/**
 * Options: providers, language, voice and navigation view, map appearance, online maps, history and
 * saved places.
 */
@Composable
internal fun OptionsPage(model: MapsModel, back: () -> Unit) = SettingsPage("Options", back) {
    SettingsGroup("Providers") {
        // These copies are taken from the model once, so typing changes only this draft until Save
        // is pressed.
        var style by remember { mutableStateOf(model.providers.style) }
        var search by remember { mutableStateOf(model.providers.search) }
        var routing by remember { mutableStateOf(model.providers.routing) }
        var kind by remember { mutableStateOf(model.providers.kind) }
        // The result of the last Save; null until Save is first pressed.
        var note by remember { mutableStateOf<String?>(null) }
        OutlinedTextField(style, { style = it }, Modifier.fillMaxWidth(), label = MapsAppComposableSingletons.mapStyleUrlLabel, singleLine = true)
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = MapsAppComposableSingletons.photonEndpointLabel, singleLine = true)
        OutlinedTextField(routing, { routing = it }, Modifier.fillMaxWidth(), label = { Text("Routing URL") }, singleLine = true)
        Text("Routing engine", style = MaterialTheme.typography.bodyMedium)
        // Picking an engine changes only the draft; it applies with Save.
        Choices(*RoutingKind.entries.map { Triple(it.label, kind == it) { kind = it } }.toTypedArray())
        // A refused URL leaves the providers as they were and shows why.
        Button({
            // Fields are trimmed before saving. An exception from the model turns into its
            // message, with a fallback when it has none.
            note = runCatching { model.providers(Providers(style.trim(), search.trim(), routing.trim(), kind)) }
                .fold({ "Providers saved." }, { it.message ?: "These providers were refused." })
        }, content = MapsAppComposableSingletons.saveProvidersButton)
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    SettingsGroup("Language") {
        Text("Language of route instructions and voice guidance", style = MaterialTheme.typography.bodySmall)
        // Empty tag means the device language, so that chip is selected when the model holds an
        // empty tag.
        Choices(*languages.map { (tag, name) -> Triple(name, model.language == tag) { model.language(tag) } }.toTypedArray())
    }
    SettingsGroup("Navigation") {
        SettingsToggle("Voice guidance", model.voice, model::voice, "Speak instructions during navigation.")
        SettingsToggle("Heading up", model.headingUp, model::headingUp, "Turn the map with your direction of travel; off keeps north up.")
        SettingsToggle("Auto zoom", model.autoZoom, model::autoZoom, "Zoom in before turns and out on fast roads.")
        // Locale.US keeps a decimal point in the label whatever the device locale.
        Text("Navigation zoom %.1f".format(Locale.US, model.navigationZoom))
        // The slider is limited to zoom 17 to 19, and each move is written to the model as a
        // Double.
        Slider(model.navigationZoom.toFloat(), { model.navigationZoom(it.toDouble()) }, Modifier.semantics { contentDescription = "Navigation zoom" }, valueRange = 17f..19f)
    }
    SettingsGroup("Map") {
        Text("Map appearance", style = MaterialTheme.typography.bodyMedium)
        Choices(*MapAppearance.entries.map { Triple(it.label, model.mapAppearance == it) { model.mapAppearance(it) } }.toTypedArray())
        // The detail text follows the selected appearance.
        Text(model.mapAppearance.detail, style = MaterialTheme.typography.bodySmall)
        SettingsToggle("Online maps", model.online, model::online, "Online map style, place search, routing and area details. Off uses downloaded maps and routing data only.")
    }
    SettingsGroup("Search and places") {
        SettingsToggle("Search history", model.historyEnabled, model::historyEnabled, "Keep recent searches and places on this device.")
        // Clears search history immediately, without asking for confirmation.
        TextButton(model::clearHistory, content = MapsAppComposableSingletons.clearSearchHistoryAction)
        TextButton(model::clearSaved, content = MapsAppComposableSingletons.clearSavedPlacesAction)
    }
    SettingsGroup("Attribution", MapsAppComposableSingletons.settingsGroupAttribution)
}
