package io.github.quatetix.maps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Edits up to eight stops before the destination, before or during a trip; during one the list
 * starts from the session's remaining stops, and is refused if the trip moved on meanwhile.
 */
@Composable
internal fun StopsEditor(model: MapsModel, close: () -> Unit) {
    val expected = remember { if (model.guidance.active) model.guidance.stops else model.stops }
    val stops = remember { mutableStateOf(expected) }
    val error = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf(emptyList<Place>()) }
    val query = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val find: () -> Unit = {
        val text = query.value
        scope.launch {
            error.value = null
            results.value = try {
                model.findStop(text).also { if (it.isEmpty()) error.value = "No places found. Try a nearby town or street." }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error.value = if (failure is IOException) "Cannot reach the map service. Check your connection and try again." else failure.message
                emptyList()
            }
        }
    }
    // At the platform default width a text field in the dialog re-lays the window out forever.
    AlertDialog(
        onDismissRequest = close,
        modifier = Modifier.padding(24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        confirmButton = {
            TextButton(
                { if (model.applyStops(stops.value, expected)) close() else error.value = model.message },
                content = MapsAppComposableSingletons.doneAction,
            )
        },
        dismissButton = { TextButton(close, content = RoutePlannerComposableSingletons.cancelButton) },
        title = { Text("Stops") },
        text = {
            Column {
                OutlinedTextField(
                    query.value,
                    { query.value = it },
                    label = { Text("Add a stop") },
                    trailingIcon = { IconButton(find, content = RoutePlannerComposableSingletons.searchIcon) },
                    singleLine = true,
                    enabled = stops.value.size < MaxIntermediatePoints,
                )
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    val found = results.value
                    items(found.size, SurfacePlaceItemKey({ i, _ -> "r$i" }, found), SurfacePlaceItemType(found)) {
                        with(SurfacePlaceItemContent(found, model, stops, error, results, query)) { Content(it) }
                    }
                    val list = stops.value
                    items(list.size, ListPlaceItemKey({ i, _ -> "s$i" }, list), ListPlaceItemType(list)) {
                        with(ListPlaceItemContent(list, stops)) { Content(it) }
                    }
                }
            }
        },
    )
}

@Composable
internal fun StopHeadline(index: Int, place: Place) = Text("${index + 1}. ${place.name}")

@Composable
internal fun StopIconUp(index: Int) = Icon(Icons.Default.KeyboardArrowUp, "Move stop ${index + 1} up")

@Composable
internal fun StopIconDown(index: Int) = Icon(Icons.Default.KeyboardArrowDown, "Move stop ${index + 1} down")

@Composable
internal fun StopIconRemove(index: Int) = Icon(Icons.Default.Delete, "Remove stop ${index + 1}")

internal fun MoveUpAction(index: Int, stops: MutableState<List<Place>>): () -> Unit = { stops.swap(index, index - 1) }

internal fun MoveDownAction(index: Int, stops: MutableState<List<Place>>): () -> Unit = { stops.swap(index, index + 1) }

internal fun RemoveStopAction(stops: MutableState<List<Place>>, index: Int): () -> Unit = {
    stops.value = stops.value.filterIndexed { i, _ -> i != index }
}

private fun MutableState<List<Place>>.swap(a: Int, b: Int) {
    if (a in value.indices && b in value.indices) value = value.toMutableList().apply { add(b, removeAt(a)) }
}

/** Adds a found place as the last stop, unless the list is full or already has its point. */
internal fun SelectPlaceAction(
    model: MapsModel,
    place: Place,
    stops: MutableState<List<Place>>,
    error: MutableState<String?>,
    results: MutableState<List<Place>>,
    query: MutableState<String>,
): () -> Unit = {
    val points = stops.value.map(Place::point) + listOfNotNull(model.selected?.point)
    if (stops.value.size >= MaxIntermediatePoints || place.point in points) {
        error.value = "Choose up to eight different stops before the destination."
    } else {
        stops.value += place
        results.value = emptyList(); query.value = ""; error.value = null
    }
}
