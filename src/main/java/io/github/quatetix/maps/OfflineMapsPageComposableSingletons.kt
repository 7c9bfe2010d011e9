package io.github.quatetix.maps

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content lambdas that capture nothing, kept as single shared instances so every composition
 * receives the same object and unchanged content can be skipped.
 */
@Suppress("all")
internal object ComposableSingletonsOfflineMapsPageKt {
    /**
     * JvmField exposes each lambda as a plain static field, so Java callers read it without a
     * getter.
     */
    @JvmField
    val lambda1252279347: @Composable RowScope.() -> Unit = @Composable {
        Text("Import Shortbread MBTiles file")
    }

    @JvmField
    val lambda1980422345: @Composable () -> Unit = @Composable {
        Text("Find a country or region")
    }

    @JvmField
    val lambda600637032: @Composable () -> Unit = @Composable {
        Text("Slovenia, Austria, Croatia…")
    }

    /**
     * The RowScope receiver lets these fill row-shaped content slots such as button labels.
     */
    @JvmField
    val lambda1538195087: @Composable RowScope.() -> Unit = @Composable {
        Text("Download")
    }

    @JvmField
    val lambda1934751243: @Composable RowScope.() -> Unit = @Composable {
        Text("Check")
    }

    @JvmField
    val lambda1512853023: @Composable RowScope.() -> Unit = @Composable {
        Text("Return to online map")
    }

    @JvmField
    val lambda712610089: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    @JvmField
    val lambda1010801037: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    @JvmField
    val lambda1240004139: @Composable RowScope.() -> Unit = @Composable {
        Text("Remove")
    }

    @JvmField
    val lambda1944632197: @Composable RowScope.() -> Unit = @Composable {
        Text("Pause download")
    }

    /**
     * The style is read from MaterialTheme when composed, so this notice follows the active
     * theme's small body text.
     */
    @JvmField
    val lambda1740798770: @Composable ColumnScope.() -> Unit = @Composable {
        Text("© OpenStreetMap contributors · Geofabrik / Shortbread. Package availability and update dates depend on the provider. Existing complete maps stay usable if another download fails or is paused.", style = MaterialTheme.typography.bodySmall)
    }
}
