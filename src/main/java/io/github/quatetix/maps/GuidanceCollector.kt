/*
 * Applies each guidance state emitted by a flow to the model. On the change from active to
 * inactive navigation it cancels work, sets the final position and may move the camera there.
 * While guidance is active it copies the stops, the destination and the current route into the
 * model.
 */
package io.github.quatetix.maps

import kotlinx.coroutines.flow.FlowCollector

internal class GuidanceCollector(private val model: MapsModel) : FlowCollector<GuidanceState> {
    override suspend fun emit(value: GuidanceState) {
        // Must be read before the assignment below, because afterwards model.guidance already
        // holds the new state.
        val ended = model.guidance.active && !value.active
        model.guidance = value
        if (ended) {
            model.cancel()
            model.locationPoint = endedNavigationPosition(value, System.currentTimeMillis())
            if (model.followGuidance) model.locationPoint?.let { model.camera(it) }
        }
        if (value.arrived && !value.active) model.message = value.message
        if (value.active) {
            model.stops = value.stops
            value.destination?.let { model.selected = it }
        }
        val update = value.route
        // Uses reference identity, so only a new route object replaces the route and collapses the
        // alternatives to that one route.
        if (value.active && update != null && model.route !== update) {
            model.route = update
            model.alternatives = listOf(update)
        }
    }
}
