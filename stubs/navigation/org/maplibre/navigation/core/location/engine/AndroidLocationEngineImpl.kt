// Stand-in for the Android location engine of MapLibre Navigation (AndroidLocationEngineImpl),
// which is not served: a LocationEngine over android.location.LocationManager (GPS and network
// providers).
package org.maplibre.navigation.core.location.engine

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.maplibre.navigation.core.location.Location

class AndroidLocationEngineImpl(context: Context) : LocationEngine {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun providers(): List<String> {
        val present = manager.allProviders
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in present }
    }

    /** Throws SecurityException without the location permission (the flow then fails). */
    override fun listenToLocation(request: LocationEngine.Request): Flow<Location> = callbackFlow {
        val listener = LocationListener { trySend(it.toLocation()) }
        val names = providers()
        check(names.isNotEmpty()) { "No location provider" }
        names.forEach {
            manager.requestLocationUpdates(it, request.maxIntervalMilliseconds, request.minDistanceMeters, listener, Looper.getMainLooper())
        }
        awaitClose { manager.removeUpdates(listener) }
    }

    override suspend fun getLastLocation(): Location? =
        providers().mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.toLocation()
}

internal fun android.location.Location.toLocation() = Location(
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = if (hasAccuracy()) accuracy else null,
    speedMetersPerSeconds = if (hasSpeed()) speed else null,
    bearing = if (hasBearing()) bearing else null,
    timeMilliseconds = time,
)
