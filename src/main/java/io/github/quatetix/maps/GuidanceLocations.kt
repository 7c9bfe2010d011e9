/*
 * Wraps a LocationEngine so only recent, accurate and non-regressing fixes get through. Each
 * accepted fix is stored as the latest one and reported through fresh. A delegate stream error
 * calls failed and then suspends until cancellation, so the flow stays open without emitting.
 * getLastLocation tries the stored fix first, then the delegate's last fix, and finally waits for
 * the first accepted live fix.
 */
package io.github.quatetix.maps

import kotlin.math.abs
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import org.maplibre.navigation.core.location.Location
import org.maplibre.navigation.core.location.engine.LocationEngine

internal class GuidanceLocations(private val delegate: LocationEngine, private val fresh: (Location) -> Unit, private val failed: () -> Unit) : LocationEngine {
    @Volatile private var latest: Location? = null
    private val fixLock = Any()

    // A fix is usable when it is recent, finite, accurate to 50 m and has valid coordinates.
    private fun usable(value: Location): Boolean {
        val now = System.currentTimeMillis()
        val timeMilliseconds = value.timeMilliseconds
        // Accepts fixes from 5 s ahead of the clock up to 15 s old. A 30 m accuracy passes, while
        // 60 m or a missing accuracy fails.
        return timeMilliseconds != null && (now - timeMilliseconds) in -5_000L..15_000L && value.accuracyMeters?.let { abs(it.toFloat()) <= Float.MAX_VALUE && it.toFloat() in 0f..50f } == true && runCatching { Point(value.latitude, value.longitude) }.isSuccess
    }

    /**
     * The lock makes the check, the comparison, the store and the fresh callback atomic across
     * concurrent callers.
     */
    internal fun accept(value: Location): Boolean = synchronized(fixLock) {
        if (!usable(value)) return false
        // A fix older than the latest is dropped, but an equal timestamp is accepted. The !!
        // cannot fail because usable already required a time.
        latest?.timeMilliseconds?.let { if (value.timeMilliseconds!! < it) return false }
        latest = value
        fresh(value)
        return true
    }

    override fun listenToLocation(request: LocationEngine.Request): Flow<Location> = delegate.listenToLocation(request).filter(::accept).catch {
        failed()
        awaitCancellation()
    }

    override suspend fun getLastLocation(): Location? {
        // The stored fix is checked again because it may have aged past 15 s. A failing delegate
        // lookup counts as no fix.
        latest?.takeIf(::usable)?.let { return it }
        // Without an accepted last fix from the delegate, wait for the first accepted live fix.
        return runCatching { delegate.getLastLocation() }.getOrNull()?.takeIf(::accept) ?: listenToLocation(LocationEngine.Request(LocationEngine.Request.Accuracy.HIGH, 0f, 1_000)).first()
    }
}
