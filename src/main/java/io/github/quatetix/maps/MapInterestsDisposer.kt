/*
 * Reports interests as not visible to the model when the Compose effect is disposed.
 */
package io.github.quatetix.maps

import androidx.compose.runtime.DisposableEffectResult

class MapInterestsDisposer(private val model: MapsModel) : DisposableEffectResult {
    override fun dispose() = model.interestsVisible(false)
}
