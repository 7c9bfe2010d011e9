/*
 * Builds the move-up, move-down and remove buttons for one stop, each acting on the shared stops
 * state by index.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StopRowContent(
	private val index: Int,
	private val stops: MutableState<List<Place>>,
) {
	@Composable
	fun Content() {
		Row(
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.Top,
		) {
			IconButton(
				onClick = remember(index) { MoveUpAction(index, stops) },
				modifier = Modifier.size(48.dp),
				enabled = index > 0,
			) {
				StopIconUp(index = index)
			}
			IconButton(
				onClick = remember(index) { MoveDownAction(index, stops) },
				modifier = Modifier.size(48.dp),
				enabled = index < stops.value.lastIndex,
			) {
				StopIconDown(index = index)
			}
			IconButton(
				onClick = remember(index) { RemoveStopAction(stops, index) },
				modifier = Modifier.size(48.dp),
			) {
				StopIconRemove(index = index)
			}
		}
	}
}
