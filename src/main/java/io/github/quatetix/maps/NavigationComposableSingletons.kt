/*
 * Holds composable lambdas for a navigation screen: two text labels for buttons and a recenter
 * icon drawn on a canvas. Each is a var with a private setter, so other code in the module can
 * read it, but only this object can replace it.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

object NavigationComposableSingletons {

    /**
     * The RowScope receiver matches the content slot of a button row, so the lambda can be passed
     * straight in as button content.
     */
    internal var dismissButton: @Composable RowScope.() -> Unit = { Text("Dismiss") }
        private set

    internal var endButton: @Composable RowScope.() -> Unit = { Text("End") }
        private set

    /**
     * The content color is read during composition, so the icon takes its tint from the enclosing
     * button or surface.
     */
    internal var recenterIcon: @Composable () -> Unit = {
        val color = LocalContentColor.current
        Canvas(
            modifier = Modifier
                .size(24.dp)
                .semantics {
                    // A Canvas has no text of its own, so this label is what accessibility
                    // services announce.
                    contentDescription = "Recenter map"
                },
        ) {
            val strokeMain = 1.8.dp.toPx()
            // On the 24dp canvas the ring radius is 0.30 × 24 = 7.2dp. The arm length is 0.48 × 24
            // = 11.52dp, so each tick runs from 8.2dp to 11.52dp from the center and stays inside
            // the 12dp half-size.
            val ringRadius = size.minDimension * 0.30f
            val arm = size.minDimension * 0.48f

            // Outer ring
            drawCircle(color = color, radius = ringRadius, style = Stroke(width = strokeMain))
            // Center dot
            drawCircle(color = color, radius = 2.5.dp.toPx())
            // Cardinal tick marks (N/S/E/W) just outside the ring
            listOf(
                Offset(0f, -1f),
                Offset(1f, 0f),
                Offset(0f, 1f),
                Offset(-1f, 0f),
            ).forEach { dir ->
                drawLine(
                    color = color,
                    start = center + dir * (ringRadius + 1.dp.toPx()),
                    end = center + dir * arm,
                    strokeWidth = strokeMain,
                )
            }
        }
    }
        private set
}
