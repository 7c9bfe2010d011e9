/*
 * Holds one app-wide progress flow, starting from a default OfflineProgress.
 */
package io.github.quatetix.maps

import kotlinx.coroutines.flow.MutableStateFlow

/** App-scoped task progress. */
object RoutingTransfers {
    val progress = MutableStateFlow(OfflineProgress())
}
