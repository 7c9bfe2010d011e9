/*
 * Shows one search result as a clickable surface; clicking it runs a select action given the
 * model, the chosen place and the shared stops, error, results and query states.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SurfacePlaceItemContent(
	private val items: List<Place>,
	private val model: MapsModel,
	private val stops: MutableState<List<Place>>,
	private val error: MutableState<String?>,
	private val results: MutableState<List<Place>>,
	private val query: MutableState<String>,
) {
	@Composable
	fun LazyItemScope.Content(index: Int) {
		val item = items[index]
		// Rebuilt only when the item or model changes.
		val select = remember(item, model) {
			SelectPlaceAction(model, item, stops, error, results, query)
		}
		Surface(onClick = select) {
			PlaceLabel(place = item)
		}
	}
}
