/*
 * Decides whether the map is drawn dark from the appearance mode, current time and a reference
 * point; only in automatic mode is the time refreshed, at each minute boundary while resumed.
 */
package io.github.quatetix.maps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

@Composable
internal fun mapDarkAppearance(model: MapsModel): Boolean {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val mode = model.mapAppearance
    val now by produceState(System.currentTimeMillis(), lifecycle, mode) {
        // Other modes never tick, keeping the initial time.
        if (mode != MapAppearance.AUTOMATIC) return@produceState
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                value = System.currentTimeMillis()
                // Wake up again at the start of the next minute.
                delay(60_000 - Math.floorMod(value, 60_000L))
            }
        }
    }
    // Guidance position when active, else device location, else map center.
    val originPoint = model.guidance.position.takeIf { model.guidance.active } ?: model.locationPoint ?: model.center
    return mapIsDark(mode, now, originPoint)
}
