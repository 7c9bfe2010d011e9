/*
 * Resets the navigation motion when its Compose effect is disposed.
 */
package io.github.quatetix.maps

import androidx.compose.runtime.DisposableEffectResult

class NavigationMotionDisposer(private val motion: NavigationMotion) : DisposableEffectResult {
    override fun dispose() = motion.reset()
}
