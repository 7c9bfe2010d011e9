/*
 * Returns the list of packs held in the model's offline store.
 */
package io.github.quatetix.maps

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadOfflinePacks(model: MapsModel) = model.offlineStore.list()
