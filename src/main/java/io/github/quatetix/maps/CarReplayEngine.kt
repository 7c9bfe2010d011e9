/*
 * Provides a location engine that replays a fixed list of points as a flow, one location per
 * second. Each location's bearing points toward the following point, in degrees normalized to
 * 0–360. After the last point the flow suspends until cancelled instead of completing.
 * getLastLocation always returns null.
 */
package io.github.quatetix.maps

import kotlin.coroutines.coroutineContext
import kotlin.math.atan2
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.maplibre.navigation.core.location.Location
import org.maplibre.navigation.core.location.engine.LocationEngine

class CarReplayEngine(
    private val points: List<Point>,
) : LocationEngine {
    override fun listenToLocation(request: LocationEngine.Request): Flow<Location> = flow {
        points.forEachIndexed { index, point ->
            coroutineContext.ensureActive()
            // The last point pairs with itself, so both coordinate differences are zero and atan2
            // gives 0.
            val next = points.getOrNull(index + 1) ?: point
            // Heading toward the next point; the last point keeps a zero-length heading.
            val bearing = Math.toDegrees(atan2(
                next.longitude - point.longitude,
                next.latitude - point.latitude,
            ))
            // atan2 of the longitude difference over the latitude difference yields −180..180.
            // Adding 360 and taking the remainder maps that into 0..360; a point due west gives
            // −90, which becomes 270.
            emit(Location(
                point.latitude,
                point.longitude,
                5f,
                null,
                null,
                null,
                null,
                8f,
                ((bearing + 360.0) % 360.0).toFloat(),
                System.currentTimeMillis(),
            ))
            // Points are spaced one second apart in wall-clock time.
            delay(1_000)
        }
        // Keeps the flow open after the last point, so collectors never see it complete.
        awaitCancellation()
    }

    override suspend fun getLastLocation(): Location? = null
}
