/*
 * Passes each routing data transfer progress update unchanged to the model's routingTransfer
 * state.
 */
package io.github.quatetix.maps

import kotlinx.coroutines.flow.FlowCollector

internal class RoutingTransferCollector(private val model: MapsModel) : FlowCollector<OfflineProgress> {
    override suspend fun emit(value: OfflineProgress) {
        model.routingTransfer = value
    }
}
