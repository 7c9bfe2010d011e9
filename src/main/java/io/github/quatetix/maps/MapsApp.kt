/*
 * Builds the phone UI in Compose. MapsApp switches between the map, Options and Offline maps pages
 * using a saveable page key. MapScreen layers the map canvas with side buttons, a top column
 * (search or guidance banner, status and messages) and a bottom column (attribution plus one
 * panel). Which panels show is worked out on every recomposition from MapsModel's guidance, route,
 * selection and message state together with local saveable flags. The search panel, place card and
 * saved list below act only through MapsModel calls.
 */
package io.github.quatetix.maps

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/** Placeholder icon for map layers: a solid teal diamond. */
internal val mapLayersIcon: ImageVector = ImageVector.Builder("MapLayers", 24.dp, 24.dp, 24f, 24f)
    .addPath(PathData { moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f); close() }, fill = SolidColor(Color(0xFF00897B)))
    .build()

/** Placeholder icon for offline maps: a solid amber downward triangle. */
internal val offlineMapIcon: ImageVector = ImageVector.Builder("OfflineMap", 24.dp, 24.dp, 24f, 24f)
    .addPath(PathData { moveTo(3f, 5f); lineTo(21f, 5f); lineTo(12f, 20f); close() }, fill = SolidColor(Color(0xFFF9A825)))
    .build()

/** The phone screen: the map with its panels, or the Options or Offline maps page. */
@Composable
fun MapsApp(model: MapsModel, useLocation: () -> Unit, navigate: () -> Unit, showHere: () -> Unit) {
    // Saveable, so the open page survives configuration changes.
    var page by rememberSaveable { mutableStateOf("map") }
    // Back returns to the map from either page. On the map the handler is off, so Back goes to the
    // system.
    BackHandler(page != "map") { page = "map" }
    when (page) {
        "options" -> OptionsPage(model) { page = "map" }
        "offline" -> OfflineMapsPage(model) { page = "map" }
        else -> MapScreen(model, useLocation, navigate, showHere) { page = it }
    }
}

@Composable
private fun MapScreen(model: MapsModel, useLocation: () -> Unit, navigate: () -> Unit, showHere: () -> Unit, open: (String) -> Unit) {
    // These panel flags are saveable too, so an open planner, sheet or list survives rotation.
    var planning by rememberSaveable { mutableStateOf(false) }
    var layers by rememberSaveable { mutableStateOf(false) }
    var savedOpen by rememberSaveable { mutableStateOf(false) }
    var stopsOpen by rememberSaveable { mutableStateOf(false) }
    val guiding = model.guidance.active
    // The planner shows when not guiding and any of these holds: directions were asked for, a
    // route exists, or an endpoint is being edited or picked on the map. Its close callback clears
    // only planning, so the planner stays while a route or endpoint remains.
    val planner = !guiding && (planning || model.route != null || model.editingEndpoint != null || model.mapEndpoint != null)
    val uriHandler = LocalUriHandler.current
    val focus = LocalFocusManager.current
    // A newly selected place shows its card instead of the saved list.
    LaunchedEffect(model.selected) { savedOpen = false }
    Box(Modifier.fillMaxSize()) {
        MapCanvas(model, Modifier.fillMaxSize())
        // The side buttons are hidden during guidance, when the guidance bar takes over.
        if (!guiding) Column(Modifier.align(Alignment.CenterEnd).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.End) {
            // Drawn before the panels, which cover them; unspecified content colour keeps the
            // placeholder icons' own colours.
            SmallFloatingActionButton({ focus.clearFocus(); layers = true }) { CompositionLocalProvider(LocalContentColor provides Color.Unspecified, MapsAppComposableSingletons.mapLayersDescriptionIcon) }
            // Toggles the saved list. It shows only when no route planner is open, because the
            // planner takes the bottom slot first.
            SmallFloatingActionButton({ focus.clearFocus(); savedOpen = !savedOpen }, content = MapsAppComposableSingletons.savedPlacesIcon)
            SmallFloatingActionButton({ open("offline") }) { CompositionLocalProvider(LocalContentColor provides Color.Unspecified, MapsAppComposableSingletons.offlineMapsIcon) }
            SmallFloatingActionButton(showHere, content = MapsAppComposableSingletons.showLocationIcon)
            FilledTonalButton({ open("options") }, content = MapsAppComposableSingletons.optionsAction)
        }
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The top slot shows the banner while guiding, the search panel only when neither
            // guiding nor planning, and nothing while the planner is open.
            if (guiding) GuidanceBanner(model) else if (!planner) SearchPanel(model)
            if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The offline notice is hidden during guidance and offers to switch online maps back
            // on or to open downloaded maps.
            if (!model.online && !guiding) Card {
                Column(Modifier.padding(12.dp)) {
                    Text("Online maps are off. Downloaded maps, saved places and coordinates still work.", style = MaterialTheme.typography.bodyMedium)
                    Row {
                        TextButton({ model.online(true) }, content = MapsAppComposableSingletons.useOnlineMapsButton)
                        TextButton({ open("offline") }, content = MapsAppComposableSingletons.offlineMapsAction)
                    }
                }
            }
            model.interestStatus?.let { Surface(shape = MaterialTheme.shapes.small, tonalElevation = 2.dp) { Text(it, Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall) } }
            // The planner shows the message itself, except in its choose-on-map bar.
            if (!planner || model.mapEndpoint != null) model.message?.let {
                Surface(color = MaterialTheme.colorScheme.inverseSurface, shape = MaterialTheme.shapes.medium) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(it, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // Done clears the model's message, which removes this bar.
                        TextButton({ model.message = null }, content = MapsAppComposableSingletons.doneButton)
                    }
                }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                TextButton({ uriHandler.openUri("https://www.openstreetmap.org/copyright") }, content = MapsAppComposableSingletons.osmAttributionButton)
                // The satellite attribution appears only while satellite imagery is on.
                if (model.satellite) TextButton({ uriHandler.openUri("https://cloudless.eox.at/") }, content = MapsAppComposableSingletons.eoxAttributionButton)
            }
            when {
                guiding -> GuidanceBar(model) { stopsOpen = true }
                // Closing clears only the local planning flag; model state such as a computed
                // route is left as it is.
                planner -> RoutePlanner(model, useLocation, navigate, { planning = false }, Modifier.fillMaxWidth())
                savedOpen -> SavedPlaces(model) { savedOpen = false }
                else -> model.selected?.let { PlaceCard(model, it) { planning = true } }
            }
        }
    }
    if (layers) MapLayersSheet(model) { layers = false }
    // The stops editor is reachable only from the guidance bar's Stops button, and only while
    // guiding.
    if (guiding && stopsOpen) StopsEditor(model) { stopsOpen = false }
    // Composed on every pass; whether anything shows depends on the model.
    InterestDetailsSheet(model)
}

@Composable
private fun PlaceRow(place: Place, onClick: () -> Unit) = ListItem(
    headlineContent = { Text(place.name) },
    supportingContent = { Text(place.detail.ifBlank { place.point.coordinate }) },
    modifier = Modifier.clickable(onClick = onClick),
)

@Composable
private fun Heading(text: String) = Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)

/** Search field with results; while focused without results, recent searches and places. */
@Composable
private fun SearchPanel(model: MapsModel) {
    // Plain remember: focus is not restored after recreation, so recent lists start hidden.
    var focused by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // Focus is cleared before selecting, so the keyboard closes and the recent lists give way to
    // the place card.
    val choose = { place: Place -> focus.clearFocus(); model.select(place) }
    Surface(shape = MaterialTheme.shapes.large, shadowElevation = 3.dp) {
        Column {
            OutlinedTextField(
                model.query, { model.query = it.take(MaxSearchLength) }, Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                label = { Text("Search places") }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { model.search() }),
                trailingIcon = { IconButton(model::search) { Icon(Icons.Default.Search, "Search") } },
            )
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Results take precedence. Recent searches and places show only while the field is
                // focused and there are no results.
                if (model.results.isNotEmpty()) {
                    item { Heading("Search results") }
                    items(model.results) { PlaceRow(it) { choose(it) } }
                } else if (focused) {
                    if (model.history.isNotEmpty()) item { Heading("Recent searches") }
                    // Tapping a past search fills the field and runs the search at once.
                    items(model.history) { text -> ListItem({ Text(text) }, Modifier.clickable { model.query = text; model.search() }) }
                    if (model.recent.isNotEmpty()) item { Heading("Recent places") }
                    items(model.recent) { PlaceRow(it) { choose(it) } }
                    // The clear button appears only when there is history or a recent place to
                    // clear.
                    if (model.history.isNotEmpty() || model.recent.isNotEmpty()) {
                        item { TextButton(model::clearHistory, content = MapsAppComposableSingletons.clearSearchHistoryAction) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PlaceCard(model: MapsModel, place: Place, directions: () -> Unit) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(place.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (place.detail.isNotBlank()) Text(place.detail, style = MaterialTheme.typography.bodyMedium)
        Text(place.point.coordinate, style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Directions only calls the caller's callback, which in MapScreen sets planning and so
            // opens the planner.
            Button(directions, content = MapLayersComposableSingletons.directionsHereButton)
            // Saved state is matched by point, not name, so a place at a saved point shows as
            // saved under any name.
            OutlinedButton(model::toggleSaved) { Text(if (model.saved.any { it.point == place.point }) "Remove from saved" else "Save place") }
            TextButton(model::useAsStart, content = MapLayersComposableSingletons.useAsStartButton)
            // Clearing the selection hides this card; the bottom slot then shows nothing unless
            // another panel applies.
            TextButton({ model.selected = null }, content = MapLayersComposableSingletons.closeButton)
        }
    }
}

@Composable
private fun SavedPlaces(model: MapsModel, close: () -> Unit) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Heading("Saved places")
        // With nothing saved, the hint shows above an empty list, and Done still closes the card.
        if (model.saved.isEmpty()) Text("No saved places yet. Open a place and choose Save place.", Modifier.padding(horizontal = 16.dp))
        // The list closes before the selection changes; the LaunchedEffect on selected would also
        // close it.
        LazyColumn(Modifier.heightIn(max = 300.dp)) { items(model.saved) { PlaceRow(it) { close(); model.select(it) } } }
        TextButton(close, Modifier.padding(horizontal = 8.dp), content = MapsAppComposableSingletons.doneAction)
    }
}
