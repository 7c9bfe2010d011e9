/*
 * Wraps Compose content in a Material 3 theme whose color scheme follows the system dark-mode
 * setting, mapping AuroraTokens colors onto Material color roles.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme reads the current configuration, so the scheme is chosen again when a
    // recomposition follows a change to the system setting.
    val dark = isSystemInDarkTheme()
    val scheme = if (dark) {
        // The secondary roles reuse the accent, and every surface-container tier collapses onto
        // the background, surface and elevated tokens. Any container level a Material component
        // picks therefore draws from this small palette.
        darkColorScheme(
            primary = AuroraTokens.darkAccent,
            onPrimary = AuroraTokens.darkOnAccent,
            secondary = AuroraTokens.darkAccent,
            onSecondary = AuroraTokens.darkOnAccent,
            secondaryContainer = AuroraTokens.darkElevated,
            onSecondaryContainer = AuroraTokens.darkText,
            background = AuroraTokens.darkBackground,
            onBackground = AuroraTokens.darkText,
            surface = AuroraTokens.darkSurface,
            onSurface = AuroraTokens.darkText,
            surfaceVariant = AuroraTokens.darkElevated,
            onSurfaceVariant = AuroraTokens.darkSecondary,
            outline = AuroraTokens.darkBorder,
            error = Color(0xFFF07178),
            surfaceContainerHighest = AuroraTokens.darkElevated,
            surfaceContainerHigh = AuroraTokens.darkElevated,
            surfaceContainer = AuroraTokens.darkSurface,
            surfaceContainerLow = AuroraTokens.darkSurface,
            surfaceContainerLowest = AuroraTokens.darkBackground,
            surfaceDim = AuroraTokens.darkBackground,
            surfaceBright = AuroraTokens.darkElevated,
        )
    } else {
        // This mirrors the dark mapping except for surfaceBright, which uses the surface token
        // here rather than the elevated one.
        lightColorScheme(
            primary = AuroraTokens.lightAccent,
            onPrimary = AuroraTokens.lightOnAccent,
            secondary = AuroraTokens.lightAccent,
            onSecondary = AuroraTokens.lightOnAccent,
            secondaryContainer = AuroraTokens.lightElevated,
            onSecondaryContainer = AuroraTokens.lightText,
            background = AuroraTokens.lightBackground,
            onBackground = AuroraTokens.lightText,
            surface = AuroraTokens.lightSurface,
            onSurface = AuroraTokens.lightText,
            surfaceVariant = AuroraTokens.lightElevated,
            onSurfaceVariant = AuroraTokens.lightSecondary,
            outline = AuroraTokens.lightBorder,
            error = Color(0xFFB13242),
            surfaceContainerHighest = AuroraTokens.lightElevated,
            surfaceContainerHigh = AuroraTokens.lightElevated,
            surfaceContainer = AuroraTokens.lightSurface,
            surfaceContainerLow = AuroraTokens.lightSurface,
            surfaceContainerLowest = AuroraTokens.lightBackground,
            surfaceDim = AuroraTokens.lightBackground,
            surfaceBright = AuroraTokens.lightSurface,
        )
    }
    // Roles not set above keep the Material defaults of the chosen light or dark scheme, and the
    // theme applies to everything inside content.
    MaterialTheme(colorScheme = scheme, content = content)
}
