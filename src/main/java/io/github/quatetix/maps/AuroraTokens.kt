/*
 * Fixed, fully opaque ARGB palette in two matching sets, dark and light. Each set has background,
 * surface, elevated, accent, text, secondary, border and on-accent colors.
 */
package io.github.quatetix.maps

import androidx.compose.ui.graphics.Color

object AuroraTokens {
    val darkBackground = Color(0xFF0B1424)
    val darkSurface = Color(0xFF111E32)
    val darkElevated = Color(0xFF18263B)
    val darkAccent = Color(0xFF3488F6)
    val darkText = Color(0xFFF2F6FC)
    val darkSecondary = Color(0xFF9CAEC5)
    val darkBorder = Color(0xFF30435E)
    /**
     * Same value as darkBackground, used for content drawn on the accent color.
     */
    val darkOnAccent = Color(0xFF0B1424)
    val lightBackground = Color(0xFFF2F6FC)
    val lightSurface = Color(0xFFFFFFFF)
    val lightElevated = Color(0xFFE5ECF6)
    val lightAccent = Color(0xFF155CB3)
    val lightText = Color(0xFF152238)
    val lightSecondary = Color(0xFF495D77)
    val lightBorder = Color(0xFFBDCADD)
    val lightOnAccent = Color(0xFFFFFFFF)
}
