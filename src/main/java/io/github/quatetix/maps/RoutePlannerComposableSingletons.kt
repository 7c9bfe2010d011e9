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
internal object `ComposableSingletons$RoutePlannerUiKt` {

    /**
     * These values are stateless and shared across every composition, so they must not capture or
     * hold any state.
     */
    val `lambda$1741067701`: @Composable () -> Unit = {
        Text("From")
    }

    val `lambda$1433521591`: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOn, contentDescription = null)
    }

    val `lambda$1279748536`: @Composable () -> Unit = {
        Text("Change", style = MaterialTheme.typography.labelMedium)
    }

    val `lambda$-1085981844`: @Composable () -> Unit = {
        Text("To")
    }

    val `lambda$-285050130`: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    // Swap arrows between the "From" and "To" fields
    val `lambda$236137142`: @Composable () -> Unit = {
        Text(
            "\u21c5",
            modifier = Modifier.size(32.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * One of only two icons here with a content description, so accessibility services read this
     * label aloud.
     */
    val `lambda$1119306115`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close place picker")
    }

    val `lambda$1067946989`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * Same icon as the one above, but with a content description so accessibility services
     * announce it; the other one passes null and is skipped as decorative.
     */
    val `lambda$1692730828`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "Search")
    }

    val `lambda$-1700893940`: @Composable () -> Unit = {
        Text("Your location", fontWeight = FontWeight.SemiBold)
    }

    val `lambda$521361449`: @Composable () -> Unit = {
        Text("Find a fresh location when you show routes")
    }

    val `lambda$-169542520`: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOn, contentDescription = null)
    }

    /**
     * This row is built from the three lambdas declared just above it, so editing any of them
     * changes the location row as well; they must stay declared before this one because object
     * properties initialize in order.
     */
    val `lambda$-659367766`: @Composable () -> Unit = {
        ListItem(
            headlineContent = `lambda$-1700893940`,
            supportingContent = `lambda$521361449`,
            leadingContent = `lambda$-169542520`
        )
    }

    val `lambda$548076871`: @Composable () -> Unit = {
        Text("Choose on map")
    }

    val `lambda$-2118780477`: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    /**
     * The LazyItemScope receiver means this can only be passed as a lazy list item's content, not
     * as a plain composable slot.
     */
    val `lambda$-398766850`: @Composable LazyItemScope.() -> Unit = {
        Text("Search results", modifier = Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the same padding and weight as the other section headers; change them together to keep
     * the headers aligned.
     */
    val `lambda$-1465477926`: @Composable LazyItemScope.() -> Unit = {
        Text("Saved places", modifier = Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
    }

    /**
     * Shown in place of the saved places list, so its text should keep pointing users to the star
     * action.
     */
    val `lambda$207193823`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Save a destination with its star to find it here.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    val `lambda$2056041288`: @Composable LazyItemScope.() -> Unit = {
        Text("Recent places", modifier = Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver lets this fill a slot whose content is laid out in a row, such as a
     * button's.
     */
    val `lambda$402843696`: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    val `lambda$2101195611`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null)
    }

    val `lambda$453922613`: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    val `lambda$1133534499`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
