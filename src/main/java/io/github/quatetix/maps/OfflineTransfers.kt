package io.github.quatetix.maps

import kotlinx.coroutines.flow.MutableStateFlow

/** App-scoped progress of the offline map download. */
object OfflineTransfers {
    /**
     * Written by OfflineDownloadService, read by MapsModel, so progress outlives the screen.
     */
    val progress = MutableStateFlow(OfflineProgress())
}
