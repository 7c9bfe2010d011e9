/*
 * Finds the routing tiles covering the offline pack bounds, else the viewport, then probes them on
 * the IO dispatcher and stores the packages in packages. Other failures put their message, or a
 * fallback text, into message, and checking is reset to false on every exit.
 */
package io.github.quatetix.maps

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkRoutingPackages(
    model: MapsModel,
    packages: MutableState<List<RoutingPackage>>,
    message: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    try {
        val center = model.center
        val offline = model.offlinePack
        // Without an offline pack or viewport, use a small box around the center, clamped to valid coordinates.
        val cover = offline?.bounds ?: model.viewport ?: MapBounds(
            (center.latitude - 0.1).coerceAtLeast(-85.0),
            (center.longitude - 0.1).coerceAtLeast(-180.0),
            (center.latitude + 0.1).coerceAtMost(85.0),
            (center.longitude + 0.1).coerceAtMost(180.0),
        )
        val required = routingTiles(cover)
        packages.value = withContext(Dispatchers.IO) { probeRoutingTiles(required) }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so that a cancelled check is not shown as an error message.
        throw cause
    } catch (exception: Exception) {
        message.value = exception.message ?: "Cannot check routing downloads. Try again later."
    } finally {
        checking.value = false
    }
}
