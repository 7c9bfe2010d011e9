/*
 * Supplies the fixed texts and icons for a route planner screen: the labels and icons of the
 * origin and destination fields, a swap glyph, place picker controls, a "your location" list
 * entry, section headers, and button captions. Each one is a composable lambda stored once in an
 * object, so callers receive the same instance every time rather than a new one. Lambdas with a
 * LazyItemScope receiver fit lazy list item slots, and those with a RowScope receiver fit button
 * content slots.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shared, stateless composable lambdas used by the route planner screen.
 */
internal object RoutePlannerComposableSingletons {

    /**
     * No style is given, so the text takes whatever style the enclosing field's label slot
     * provides.
     */
    val fromLabel: @Composable () -> Unit = {
        Text("From")
    }

    /**
     * A null contentDescription leaves the icon unannounced by accessibility services; the nearby
     * label carries the meaning.
     */
    val fromIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOn, contentDescription = null)
    }

    val changeLabel: @Composable () -> Unit = {
        Text("Change", style = MaterialTheme.typography.labelMedium)
    }

    val toLabel: @Composable () -> Unit = {
        Text("To")
    }

    /**
     * Uses the Place glyph, while the origin field uses LocationOn.
     */
    val toIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    // Swap arrows between the "From" and "To" fields
    val swapIcon: @Composable () -> Unit = {
        Text(
            "\u21c5",
            modifier = Modifier.size(32.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Has a description because, as an icon-only close control, it has no visible text.
     */
    val closePickerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close place picker")
    }

    /**
     * Same glyph as searchIcon, but it is undescribed decoration rather than an action.
     */
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * Described as "Search" because it acts as a tappable action.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "Search")
    }

    val yourLocationHeadline: @Composable () -> Unit = {
        Text("Your location", fontWeight = FontWeight.SemiBold)
    }

    val yourLocationSupporting: @Composable () -> Unit = {
        Text("Find a fresh location when you show routes")
    }

    val yourLocationIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOn, contentDescription = null)
    }

    /**
     * The three parts are read when this lambda runs, not when it is created, so their order of
     * declaration in the object does not matter.
     */
    val yourLocationItem: @Composable () -> Unit = {
        ListItem(
            headlineContent = yourLocationHeadline,
            supportingContent = yourLocationSupporting,
            leadingContent = yourLocationIcon
        )
    }

    val chooseOnMapHeadline: @Composable () -> Unit = {
        Text("Choose on map")
    }

    val chooseOnMapIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    /**
     * With the LazyItemScope receiver it can be passed directly as the content of a single lazy
     * list item.
     */
    val searchResultsHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Search results", modifier = Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
    }

    val savedPlacesHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Saved places", modifier = Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
    }

    /**
     * Shown when the saved list is empty.
     */
    val noSavedPlacesHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Save a destination with its star to find it here.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    val recentPlacesHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Recent places", modifier = Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver matches the content slot of a Material button.
     */
    val clearButton: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null)
    }

    val placeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
