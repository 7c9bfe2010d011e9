/*
 * Computes routes from a start place through optional via points to a destination, either on the
 * device or through the network service, then hands them to the model for display.
 */
package io.github.quatetix.maps

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun fetchDirections(
    model: MapsModel,
    local: Boolean,
    from: Place,
    via: List<Point>,
    to: Place,
    mode: Travel,
    preference: RoutePreferences,
    provider: Providers,
    language: String,
) {
    val values = if (local) {
        // The offline router takes one flat list: the start, each via point in order, then the
        // destination.
        OfflineRouter(model.getApplication()).routes(listOf(from.point) + via + to.point, mode, preference)
    } else {
        model.network.routes(from.point, to.point, mode, provider, preference, language, stops = via)
    }
    // Throws if the coroutine was cancelled during routing, so a cancelled request does not show
    // its routes.
    coroutineContext.ensureActive()
    model.showRoutes(values)
}
