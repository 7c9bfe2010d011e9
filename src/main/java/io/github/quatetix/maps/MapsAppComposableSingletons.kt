/*
 * Holds the fixed text and icon content used in the maps screen's Compose slots, such as button
 * labels, icon buttons, settings labels and attribution credits. Each entry is a composable lambda
 * that callers pass straight into a slot parameter rather than writing the lambda inline. The
 * entries keep no state and do not depend on each other.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val in an object is created once, on first access, so every caller receives the same lambda
 * instance. The receiver type says where an entry fits: RowScope for button and action content,
 * ColumnScope for column content, and no receiver for icon, label and title slots.
 */
internal object MapsAppComposableSingletons {
    val stepsButton: @Composable RowScope.() -> Unit = {
        Text("Steps")
    }
    /**
     * This is a separate instance from stepsButton even though the text matches, so either label
     * can change without affecting the other.
     */
    val stepsSecondaryButton: @Composable RowScope.() -> Unit = {
        Text("Steps")
    }
    /**
     * The second argument of Icon is the content description that accessibility services read
     * aloud.
     */
    val mapLayersDescriptionIcon: @Composable () -> Unit = {
        Icon(mapLayersIcon, "Map layers")
    }
    val savedPlacesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Star, "Saved places")
    }
    val offlineMapsIcon: @Composable () -> Unit = {
        Icon(offlineMapIcon, "Offline maps")
    }
    val useOnlineMapsButton: @Composable RowScope.() -> Unit = {
        Text("Use online maps")
    }
    val offlineMapsAction: @Composable RowScope.() -> Unit = {
        Text("Offline maps")
    }
    val showLocationIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOn, "Show my location")
    }
    /**
     * labelSmall keeps the attribution text compact inside its button.
     */
    val osmAttributionButton: @Composable RowScope.() -> Unit = {
        Text("© OpenStreetMap · ODbL", style = MaterialTheme.typography.labelSmall)
    }
    val eoxAttributionButton: @Composable RowScope.() -> Unit = {
        Text("EOX · Copernicus 2025", style = MaterialTheme.typography.labelSmall)
    }
    val doneButton: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
    val doneAction: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
    val editRouteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, "Edit route")
    }
    val clearRouteButton: @Composable RowScope.() -> Unit = {
        Text("Clear route")
    }
    val refreshButton: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }
    val optionsAction: @Composable RowScope.() -> Unit = {
        Text("Options")
    }
    val clearSearchHistoryAction: @Composable RowScope.() -> Unit = {
        Text("Clear search history")
    }
    val mapStyleUrlLabel: @Composable () -> Unit = {
        Text("Map style URL")
    }
    val photonEndpointLabel: @Composable () -> Unit = {
        Text("Photon search endpoint")
    }
    val saveProvidersButton: @Composable RowScope.() -> Unit = {
        Text("Save providers")
    }
    val clearSavedPlacesAction: @Composable RowScope.() -> Unit = {
        Text("Clear saved places")
    }
    /**
     * The embedded newlines split the credits into three lines within a single Text.
     */
    val settingsGroupAttribution: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "© OpenStreetMap contributors · OpenFreeMap / OpenMapTiles\n" +
                "Search: Photon by komoot · Routing: FOSSGIS / Valhalla / OSRM · BRouter (MIT)\n" +
                "Offline countries: Geofabrik / Shortbread · Noto font: SIL Open Font License",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val routeOptionsTitle: @Composable () -> Unit = {
        Text("Route options")
    }
}
