/*
 * Renders the place at a given index as a list row whose trailing buttons edit the shared stops
 * list.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ListPlaceItemContent(
	private val items: List<Place>,
	private val stops: MutableState<List<Place>>,
) {
	@Composable
	fun LazyItemScope.Content(index: Int) {
		// Throws if index is outside items.
		val item = items[index]
		ListItem(
			headlineContent = { StopHeadline(index, item) },
			trailingContent = { StopRowContent(index, stops).Content() },
		)
	}
}
