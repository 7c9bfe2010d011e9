package io.github.quatetix.maps

import android.content.Context
import android.content.Intent
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow

// Hands guidance requests over to GuidanceService and holds the live guidance state.
object GuidanceSession {
  // The live guidance state.
  val state: MutableStateFlow<GuidanceState> = MutableStateFlow(GuidanceState())

  /**
   * Holds one request at a time; a second begin replaces the first.
   */
  private val pending = AtomicReference<Pair<String, GuidanceRequest>?>(null)

  // The request itself never goes into the intent; the service takes it back by the session id.
  fun begin(
    context: Context,
    request: GuidanceRequest,
  ) {
    val id = UUID.randomUUID().toString()
    pending.set(id to request)
    val intent =
      Intent(context, GuidanceService::class.java).setAction("start").putExtra("session", id)
    context.startForegroundService(intent)
  }

  private val pendingStops = AtomicReference<Pair<String, List<Place>>?>(null)

  // Swap the remaining stops mid-ride. Validated before stashing.
  fun changeStops(
    context: Context,
    stops: List<Place>,
  ) {
    // Rejects more than eight stops and any call while guidance is not active, throwing before
    // anything is stashed or sent.
    require(stops.size <= 8 && state.value.active)
    val id = UUID.randomUUID().toString()
    // Copies the list so later changes by the caller don't reach the service.
    pendingStops.set(id to stops.toList())
    context.startService(Intent(context, GuidanceService::class.java).setAction("trip").putExtra("trip", id))
  }

  fun takeStops(id: String): List<Place>? {
    val entry = pendingStops.get() ?: return null
    // The id check and compareAndSet together hand a stash out at most once, and only to the
    // intent that carried its id; a newer changeStops call replaces the older list, so the older
    // intent gets null.
    return if (entry.first == id && pendingStops.compareAndSet(entry, null)) entry.second else null
  }

  fun take(id: String): GuidanceRequest? {
    val entry = pending.get() ?: return null
    return if (entry.first == id && pending.compareAndSet(entry, null)) entry.second else null
  }

  fun stop(context: Context) {
    // Drops a request not yet taken, so a start intent still in flight finds nothing.
    pending.set(null)
    context.stopService(Intent(context, GuidanceService::class.java))
  }

  fun dismissTripIssue(context: Context) {
    context.startService(Intent(context, GuidanceService::class.java).setAction("dismiss-trip-error"))
  }

  fun voice(
    context: Context,
    enabled: Boolean,
  ) {
    context.startService(
      Intent(context, GuidanceService::class.java).setAction(if (enabled) "voice-on" else "voice-off"),
    )
  }
}
