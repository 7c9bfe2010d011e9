/*
 * Publishes download progress to the model and reloads the pack list once a finished transfer
 * reports the message "Map downloaded".
 */
package io.github.quatetix.maps

import kotlinx.coroutines.flow.FlowCollector

internal class TransferCollector(private val model: MapsModel) : FlowCollector<OfflineProgress> {
    override suspend fun emit(value: OfflineProgress) {
        model.transfer = value
        if (!value.active && value.message == "Map downloaded") model.reloadPacks()
    }
}
