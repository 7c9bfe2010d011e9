package io.github.quatetix.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * The route planner over the map: a full-screen picker while an endpoint is edited, a bar while one
 * is chosen on the map, otherwise the panel with endpoints, mode, options, stops and routes.
 */
@Composable
internal fun RoutePlanner(
    model: MapsModel,
    useLocation: () -> Unit,
    navigate: () -> Unit,
    close: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val editing = model.editingEndpoint
    val onMap = model.mapEndpoint
    when {
        editing != null -> EndpointPicker(model, editing, modifier)
        onMap != null -> Surface(modifier.fillMaxWidth(), tonalElevation = 3.dp) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Tap the map to choose the ${onMap.noun}", Modifier.weight(1f))
                TextButton(model::cancelMapEndpoint, content = RoutePlannerComposableSingletons.cancelButton)
            }
        }
        else -> RoutePanel(model, useLocation, navigate, close, modifier)
    }
}

private val RouteEndpoint.noun get() = if (this == RouteEndpoint.START) "start" else "destination"

@Composable
private fun RoutePanel(model: MapsModel, useLocation: () -> Unit, navigate: () -> Unit, close: () -> Unit, modifier: Modifier) {
    val route = model.route
    val trip = model.guidance.active
    // With a route shown the form folds away until "Edit route".
    var edit by remember { mutableStateOf(false) }
    var options by remember { mutableStateOf(false) }
    var stops by remember { mutableStateOf(false) }
    var steps by remember { mutableStateOf(false) }
    Surface(modifier.fillMaxWidth(), tonalElevation = 3.dp, shadowElevation = 6.dp) {
        Column(Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (route == null || edit) {
                Endpoint(
                    RoutePlannerComposableSingletons.fromLabel,
                    RoutePlannerComposableSingletons.fromIcon,
                    model.start?.name ?: "Your location",
                    !trip,
                ) { model.editEndpoint(RouteEndpoint.START) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        model::swapEndpoints,
                        Modifier.semantics { contentDescription = "Swap start and destination" },
                        enabled = !trip && model.start != null && model.selected != null,
                        content = RoutePlannerComposableSingletons.swapIcon,
                    )
                    Text(model.stops.joinToString(" · ") { it.name }.ifEmpty { "No stops" }, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton({ stops = true }) { Text(if (model.stops.isEmpty()) "Add stops" else "Stops") }
                }
                Endpoint(
                    RoutePlannerComposableSingletons.toLabel,
                    RoutePlannerComposableSingletons.toIcon,
                    model.selected?.name ?: "Choose a destination",
                    !trip,
                ) { model.editEndpoint(RouteEndpoint.DESTINATION) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Travel.entries.forEach { mode ->
                        FilterChip(model.travel == mode, { model.travel(mode) }, { Text(mode.label) }, enabled = !trip)
                    }
                    TextButton({ options = true }) { Text("Route options") }
                }
                Button(
                    { edit = false; if (model.usingCurrentStart) useLocation() else model.directions() },
                    Modifier.fillMaxWidth(),
                    enabled = !trip && !model.busy && !model.locating && model.selected != null,
                ) { Text("Directions") }
            } else {
                IconButton({ edit = true }, content = MapsAppComposableSingletons.editRouteIcon)
            }
            if (model.busy || model.locating) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
            model.message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            model.alternatives.forEachIndexed { i, alternative ->
                Row(
                    Modifier.fillMaxWidth().selectable(alternative === route, role = Role.RadioButton) { model.selectRoute(i); edit = false },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(alternative === route, null)
                    Column {
                        Text("Route ${i + 1} · ${durationText(alternative.seconds)} · ${distanceText(alternative.meters)}")
                        if (alternative.summary.isNotBlank()) Text(alternative.summary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (route != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ steps = !steps }, content = MapsAppComposableSingletons.stepsButton)
                    TextButton({ model.clear(); close() }, content = MapsAppComposableSingletons.clearRouteButton)
                    Button(navigate, enabled = !trip) { Text("Start navigation") }
                }
                if (steps) route.steps.forEach {
                    ListItem({ Text(it.instruction) }, supportingContent = { Text(distanceText(it.meters)) })
                }
            } else if (!trip) {
                TextButton({ model.clear(); close() }, content = MapsAppComposableSingletons.clearRouteButton)
            }
        }
    }
    if (options) RouteOptions(model) { options = false }
    if (stops) StopsEditor(model) { stops = false }
}

@Composable
private fun Endpoint(label: @Composable () -> Unit, icon: @Composable () -> Unit, name: String, enabled: Boolean, change: () -> Unit) {
    ListItem(
        headlineContent = { Text(name) },
        overlineContent = label,
        leadingContent = icon,
        trailingContent = { TextButton(change, enabled = enabled) { RoutePlannerComposableSingletons.changeLabel() } },
    )
}

@Composable
private fun RouteOptions(model: MapsModel, close: () -> Unit) {
    val preferences = model.preferences
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close, content = MapsAppComposableSingletons.doneButton) },
        title = MapsAppComposableSingletons.routeOptionsTitle,
        text = {
            Column {
                Avoid("Avoid tolls", preferences.avoidTolls) { model.preferences(preferences.copy(avoidTolls = it)) }
                Avoid("Avoid highways", preferences.avoidHighways) { model.preferences(preferences.copy(avoidHighways = it)) }
                Avoid("Avoid ferries", preferences.avoidFerries) { model.preferences(preferences.copy(avoidFerries = it)) }
            }
        },
    )
}

@Composable
private fun Avoid(text: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { change(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(text)
    }
}

/** Where to start or end: search, your location, the map, saved and recent places. */
@Composable
private fun EndpointPicker(model: MapsModel, endpoint: RouteEndpoint, modifier: Modifier) {
    val focus = LocalFocusManager.current
    val search = { focus.clearFocus(); model.search() }
    Surface(modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(model::closeEndpoint, content = RoutePlannerComposableSingletons.closePickerIcon)
                Text("Choose the ${endpoint.noun}", style = MaterialTheme.typography.titleLarge)
            }
            OutlinedTextField(
                model.query,
                { model.query = it },
                Modifier.fillMaxWidth(),
                label = { Text("Search places") },
                leadingIcon = RoutePlannerComposableSingletons.searchLeadingIcon,
                trailingIcon = { IconButton(search, content = RoutePlannerComposableSingletons.searchIcon) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            model.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn {
                if (endpoint == RouteEndpoint.START) item {
                    ListItem(
                        RoutePlannerComposableSingletons.yourLocationHeadline,
                        Modifier.clickable(onClick = model::useCurrentStart),
                        supportingContent = RoutePlannerComposableSingletons.yourLocationSupporting,
                        leadingContent = RoutePlannerComposableSingletons.yourLocationIcon,
                    )
                }
                item {
                    ListItem(
                        RoutePlannerComposableSingletons.chooseOnMapHeadline,
                        Modifier.clickable(onClick = model::chooseEndpointOnMap),
                        leadingContent = RoutePlannerComposableSingletons.chooseOnMapIcon,
                    )
                }
                if (model.results.isNotEmpty()) {
                    item(content = RoutePlannerComposableSingletons.searchResultsHeader)
                    places(model.results, RouteEndpointItemContent(model.results, focus, model, endpoint))
                }
                item(content = RoutePlannerComposableSingletons.savedPlacesHeader)
                if (model.saved.isEmpty()) item(content = RoutePlannerComposableSingletons.noSavedPlacesHint)
                places(model.saved, RouteEndpointItemContent(model.saved, focus, model, endpoint))
                if (model.recent.isNotEmpty()) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { RoutePlannerComposableSingletons.recentPlacesHeader(this@item) }
                            TextButton(model::clearHistory, content = RoutePlannerComposableSingletons.clearButton)
                        }
                    }
                    places(model.recent, RouteEndpointItemContentAlt(model.recent, focus, model, endpoint))
                }
            }
        }
    }
}

// The item contents implement the composable item-lambda type directly, so they are cast to it.
@Suppress("UNCHECKED_CAST")
private fun LazyListScope.places(items: List<Place>, content: Any) = items(
    items.size,
    contentType = RouteEndpointContentType(RouteEndpointNullContentType, items),
    itemContent = content as @Composable LazyItemScope.(Int) -> Unit,
)

/** A place row that picks it on click. */
@Composable
internal fun EndpointPlace(place: Place, onClick: () -> Unit) {
    Surface(onClick = onClick) { PlaceLabel(place) }
}

/** Name and detail; no semantics of its own, so the clickable around it carries its texts. */
@Composable
internal fun PlaceLabel(place: Place) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {
        RoutePlannerComposableSingletons.placeIcon()
        Column {
            Text(place.name, style = MaterialTheme.typography.bodyLarge)
            if (place.detail.isNotBlank()) Text(place.detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Picks [place] for [endpoint] from the picker's lists. */
internal class RouteEndpointPlaceAction(
    private val focus: FocusManager,
    private val model: MapsModel,
    private val place: Place,
    private val endpoint: RouteEndpoint,
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        model.select(place, endpoint)
    }
}
