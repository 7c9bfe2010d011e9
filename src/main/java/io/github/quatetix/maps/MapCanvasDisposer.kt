/*
 * Releases a MapView when its Compose effect ends: bumps the shared style generation, detaches
 * memory and lifecycle listeners, then winds the view down in order.
 */
package io.github.quatetix.maps

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class MapCanvasDisposer(
    private val context: Context,
    private val memory: MapMemoryCallbacks,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: MapView,
    private val styleGeneration: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        styleGeneration.intValue++
        context.applicationContext.unregisterComponentCallbacks(memory)
        lifecycle.removeObserver(observer)
        // Pause and stop run only if the lifecycle still stands at those states, so destroy
        // follows them.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
        view.onDestroy()
    }
}
