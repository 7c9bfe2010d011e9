/*
 * Builds the map's layer controls and the sheet that shows details for a tapped point of interest,
 * all reading from and writing to one MapsModel. MapLayersSheet wraps MapLayerOptions in a modal
 * sheet. The options toggle the satellite, camera and point-of-interest layers, pick categories,
 * start and clear area loads, and edit the area-lookup provider. Each control reads the model's
 * values during composition and sends changes back through model methods, so what is shown follows
 * the model after each call. InterestDetailsSheet appears only while the model holds a selected
 * interest, and every way out of it clears that selection.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsToggle
import java.text.DateFormat
import java.util.Date
import kotlin.text.trim

/** Layer and data-source controls reachable from the map. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MapLayersSheet(model: MapsModel, close: () -> Unit) {
    // Skipping the partially expanded state makes the sheet open at full height, and the column
    // scrolls because the options can be taller than the screen.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
        ) {
            Text("Map layers", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            MapLayerOptions(model)
            AuroraTextAction(close) { Text("Close") }
        }
    }
}

@Composable
internal fun MapLayerOptions(model: MapsModel) {
    // The handler is read here during composition, because the click lambdas below cannot read a
    // CompositionLocal themselves.
    val uriHandler = LocalUriHandler.current
    SettingsToggle(
        "Satellite imagery",
        model.satellite,
        { model.satellite(it) },
        "Sentinel-2 imagery with road labels, about 10 m detail. Online only; downloaded country maps keep their road view. EOX permits free personal/non-commercial use; commercial use needs its licence.",
    )
    // The credit text and licence link appear only while satellite imagery is on.
    if (model.satellite) {
        Text(SATELLITE_CREDIT, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { uriHandler.openUri(SATELLITE_LICENSE) }) { Text("EOX imagery license") }
    }
    SettingsToggle(
        "Speed cameras",
        model.cameras,
        { model.cameras(it) },
        "Fixed cameras mapped by the OpenStreetMap community. Coverage can be incomplete; this layer does not provide camera alerts.",
    )
    SettingsToggle(
        "Points of interest",
        model.pois,
        { model.pois(it) },
        "Show selected categories from map tiles, with detailed tappable markers when area lookup is available.",
    )
    if (model.pois) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cameras are left out of the chips because the separate camera toggle above controls
            // them.
            InterestKind.entries.filter { it != InterestKind.CAMERA }.forEach { kind ->
                FilterChip(
                    selected = kind in model.poiKinds,
                    onClick = { model.poiKind(kind, kind !in model.poiKinds) },
                    label = { Text(if (kind == InterestKind.HEALTH) "Health" else kind.title) },
                    modifier = Modifier.testTag("poi-${kind.name}"),
                )
            }
        }
    }
    Text(
        "Enabled layers load automatically in online mode as you move or navigate with Maps open. Nearby areas and selected categories are sent to your area-lookup provider. Zoom in to see details; saved markers remain available offline.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    if (model.interestBusy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("layers-progress"))
    // Loading is disabled while a load is running or when no interest kinds are enabled.
    Button(
        { model.loadInterests() },
        Modifier.testTag("load-map-area"),
        enabled = !model.interestBusy && model.enabledInterests.isNotEmpty(),
    ) { Text("Load area") }
    // The cache summary, warnings and clear button appear only once a batch has been loaded.
    model.interestBatch?.let { batch ->
        val loaded = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(batch.fetchedAt))
        Text(
            "${model.visibleInterests.size} markers · Saved area · $loaded${if (batch.fresh(System.currentTimeMillis())) "" else " · May be outdated"}",
            Modifier.testTag("layers-cache"),
            style = MaterialTheme.typography.bodySmall,
        )
        if (batch.truncated) {
            Text("Results limited to 600 places. Zoom in and load again.", style = MaterialTheme.typography.bodySmall)
        }
        // This note appears when at least one enabled kind is missing from the loaded batch, for
        // example after a new chip is switched on.
        if (model.enabledInterests.any { it !in batch.kinds }) {
            Text("Newly selected categories load automatically while online.", style = MaterialTheme.typography.bodySmall)
        }
        TextButton({ model.clearInterests() }) { Text("Clear loaded markers") }
    }
    model.interestMessage?.let {
        Text(it, Modifier.testTag("layers-message"), style = MaterialTheme.typography.bodySmall)
    }
    TextButton({ uriHandler.openUri("https://www.openstreetmap.org/copyright") }) { Text("© OpenStreetMap contributors") }
    // The notice for the free provider appears only while the model's provider equals
    // INTEREST_PROVIDER.
    if (model.interestProvider == INTEREST_PROVIDER) {
        TextButton({ uriHandler.openUri("https://overpass.private.coffee/") }) {
            Text("Free Overpass alpha — no SLA; use your own instance before heavy daily use")
        }
    }
    // The draft is keyed on the model's provider, so it resets to the new value whenever the
    // model's provider changes, including after "Use provider" succeeds.
    var provider by remember(model.interestProvider) { mutableStateOf(model.interestProvider) }
    // The error is not keyed, so it stays until the user edits the field or a later apply
    // succeeds, which rebuilds the draft.
    var providerError by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(
        value = provider,
        onValueChange = { provider = it; providerError = null },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("Area-lookup provider data") },
    )
    providerError?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // The button appears only when the trimmed draft differs from the current provider, so adding
    // spaces around the same value does not offer a change.
    if (provider.trim() != model.interestProvider) {
        TextButton({
            // Any exception from the model is caught and its message shown below the field. If the
            // exception has no message, the error becomes null and nothing is shown.
            runCatching { model.interestProvider(provider) }
                .onFailure { providerError = it.message }
        }) { Text("Use provider") }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InterestDetailsSheet(model: MapsModel) {
    // With no selected interest the function returns before building a sheet, so clearing the
    // selection is what closes it.
    val interest = model.selectedInterest ?: return
    ModalBottomSheet(onDismissRequest = { model.selectInterest(null) }, sheetState = rememberModalBottomSheetState()) {
        Column(Modifier.fillMaxWidth().padding(20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(interest.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(interest.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(interest.point.coordinate, style = MaterialTheme.typography.bodySmall)
            if (interest.kind == InterestKind.CAMERA) {
                Text(
                    "Mapped fixed-camera location; coverage and direction are not verified. It does not change the navigation speed limit.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Route choices are hidden while guidance is active, so the user cannot change
            // endpoints from here during navigation.
            if (!model.guidance.active) {
                // The selection is cleared before the place is passed on, so this sheet closes as
                // the route endpoint is set.
                Button({ model.selectInterest(null); model.select(interest.place) }) { Text("Set as destination") }
                TextButton({ model.selectInterest(null); model.select(interest.place, RouteEndpoint.START) }) { Text("Use as start") }
            }
            TextButton({ model.selectInterest(null) }) { Text("Close") }
        }
    }
}
