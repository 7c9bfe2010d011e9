/*
 * Closes the held lease when the Compose effect using it is disposed.
 */
package io.github.quatetix.maps

import androidx.compose.runtime.DisposableEffectResult

class MapCanvasLeaseDisposer(private val lease: AutoCloseable) : DisposableEffectResult {
    override fun dispose() = lease.close()
}
