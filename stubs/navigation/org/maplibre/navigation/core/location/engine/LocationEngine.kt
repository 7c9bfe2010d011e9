// Stand-in for org.maplibre.navigation.core.location.engine.LocationEngine (MapLibre Navigation),
// which is not served: a source of position fixes as a Flow, with its Request.
package org.maplibre.navigation.core.location.engine

import kotlinx.coroutines.flow.Flow
import org.maplibre.navigation.core.location.Location

interface LocationEngine {
    /** Fixes as they come, until the collector cancels; the flow fails when the source does. */
    fun listenToLocation(request: Request): Flow<Location>

    /** The last known fix, or null. */
    suspend fun getLastLocation(): Location?

    data class Request(
        val accuracy: Accuracy = Accuracy.HIGH,
        val minDistanceMeters: Float = 0f,
        val maxIntervalMilliseconds: Long = 1_000,
    ) {
        enum class Accuracy { HIGH }
    }
}
