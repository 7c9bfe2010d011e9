/*
 * Runs a request block and turns failures into a user message. The model is touched only while its
 * generation still equals the caller's token, so superseded requests stay silent.
 */
package io.github.quatetix.maps

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runRequest(model: MapsModel, token: Int, block: suspend () -> Unit) {
    try {
        block()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // An IOException gets a fixed connectivity message; other exceptions show their own
        // message or a generic fallback.
        if (model.generation == token) model.message = if (failure is IOException) {
            "Cannot reach the map service. Check your connection and try again."
        } else {
            failure.message ?: "Unable to complete the request."
        }
    } finally {
        // Busy is cleared on every outcome, including cancellation, but only for the current
        // generation.
        if (model.generation == token) model.busy = false
    }
}
