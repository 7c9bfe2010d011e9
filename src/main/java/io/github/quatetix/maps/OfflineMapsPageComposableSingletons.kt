/*
 * Holds fixed composable lambdas that supply the text for the offline maps page's buttons, region
 * search field and attribution notice. Each sits in an object field, so it is built once and the
 * same instance is reused whenever it is passed in.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("all")
internal object OfflineMapsPageComposableSingletons {
    @JvmField
    val importButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Import Shortbread MBTiles file")
    }

    @JvmField
    val regionSearchLabel: @Composable () -> Unit = @Composable {
        Text("Find a country or region")
    }

    @JvmField
    val regionSearchPlaceholder: @Composable () -> Unit = @Composable {
        Text("Slovenia, Austria, Croatia…")
    }

    @JvmField
    val downloadButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Download")
    }

    @JvmField
    val checkButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Check")
    }

    @JvmField
    val onlineMapButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Return to online map")
    }

    @JvmField
    val cancelButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    @JvmField
    val cancelAction: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    @JvmField
    val removeButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Remove")
    }

    @JvmField
    val pauseDownloadButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Pause download")
    }

    @JvmField
    val offlineMapsNotice: @Composable ColumnScope.() -> Unit = @Composable {
        Text("© OpenStreetMap contributors · Geofabrik / Shortbread. Package availability and update dates depend on the provider. Existing complete maps stay usable if another download fails or is paused.", style = MaterialTheme.typography.bodySmall)
    }
}
