/*
 * Removes one offline pack from the model's offline store.
 */
package io.github.quatetix.maps

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeOfflinePack(model: MapsModel, pack: OfflinePack) {
    model.offlineStore.remove(pack)
}
