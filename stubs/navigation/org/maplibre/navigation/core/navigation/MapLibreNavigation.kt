// Stand-in for org.maplibre.navigation.core.navigation.MapLibreNavigation (MapLibre Navigation),
// which is not served: one navigation session over a DirectionsRoute. It collects the
// LocationEngine's fixes on a background dispatcher, snaps each to the route
// (NavigationRouteProcessor), and reports to the listeners on the main thread, in one task per fix:
// off route first, then the progress, then any voice milestone. Legs advance only through setIndex;
// a fix farther than 50 m from the current leg is off route. A new route while running (a reroute)
// keeps the location collection going, so a replayed drive does not restart.
package org.maplibre.navigation.core.navigation

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.maplibre.navigation.core.location.Location
import org.maplibre.navigation.core.location.engine.LocationEngine
import org.maplibre.navigation.core.milestone.MilestoneEventListener
import org.maplibre.navigation.core.milestone.VoiceInstructionMilestone
import org.maplibre.navigation.core.models.DirectionsRoute
import org.maplibre.navigation.core.offroute.OffRouteListener
import org.maplibre.navigation.core.routeprogress.ProgressChangeListener
import org.maplibre.navigation.core.routeprogress.RouteProgress
import org.maplibre.navigation.core.utils.ValidationUtils

open class MapLibreNavigation(
    val options: MapLibreNavigationOptions = MapLibreNavigationOptions(),
    private val locationEngine: LocationEngine,
) {
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val progressListeners = CopyOnWriteArrayList<ProgressChangeListener>()
    private val offRouteListeners = CopyOnWriteArrayList<OffRouteListener>()
    private val milestoneListeners = CopyOnWriteArrayList<MilestoneEventListener>()
    private val lock = Any()
    private var job: Job? = null
    private var processor: NavigationRouteProcessor? = null
    private var lastFix: Location? = null
    private var spokenStep: Pair<Int, Int>? = null
    private var spokenIndex = -1

    // Bumped by every start, stop and setIndex, so reports computed before them are dropped.
    @Volatile private var generation = 0

    fun addProgressChangeListener(listener: ProgressChangeListener) { progressListeners.addIfAbsent(listener) }
    fun addOffRouteListener(listener: OffRouteListener) { offRouteListeners.addIfAbsent(listener) }
    fun addMilestoneEventListener(listener: MilestoneEventListener) { milestoneListeners.addIfAbsent(listener) }

    /**
     * Starts, or goes on along a new route (a reroute) from the first step of the first leg, with
     * progress on it from the last fix at once.
     */
    fun startNavigation(directionsRoute: DirectionsRoute) {
        ValidationUtils.validDirectionsRoute(directionsRoute, true)
        val fix = synchronized(lock) {
            processor = NavigationRouteProcessor(directionsRoute)
            spokenStep = null
            generation++
            lastFix
        }
        if (isRunning()) {
            fix?.let { background.launch { process(it) } }
            return
        }
        synchronized(lock) { lastFix = null }
        val engine = locationEngine
        job = background.launch {
            try {
                engine.listenToLocation(LocationEngine.Request(LocationEngine.Request.Accuracy.HIGH, 0f, 1_000)).collect(::process)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed location source ends collection; isRunning turns false.
            }
        }
    }

    fun stopNavigation() {
        job?.cancel()
        job = null
        synchronized(lock) { generation++ }
    }

    fun isRunning(): Boolean = job?.isActive == true

    /**
     * Moves to [legIndex] and [stepIndex] (waypoint passed) and reports progress there from the
     * last fix.
     */
    fun setIndex(legIndex: Int, stepIndex: Int) {
        val fix = synchronized(lock) {
            val current = checkNotNull(processor) { "Cannot set index: no route is currently active" }
            check(isRunning()) { "Cannot set index: navigation is not currently running" }
            require(legIndex in current.route.legs.indices && stepIndex in current.route.legs[legIndex].steps.indices) { "Invalid leg or step index" }
            current.setIndex(legIndex, stepIndex)
            spokenStep = null
            generation++
            lastFix
        }
        fix?.let { background.launch { process(it) } }
    }

    /** Stops and drops every listener; the instance is not used again. */
    fun onDestroy() {
        stopNavigation()
        progressListeners.clear()
        offRouteListeners.clear()
        milestoneListeners.clear()
        background.cancel()
        main.cancel()
    }

    private fun process(raw: Location) {
        val report = synchronized(lock) {
            val current = processor ?: return
            lastFix = raw
            val snap = current.snap(raw.latitude, raw.longitude, OFF_ROUTE_RADIUS_METERS)
            if (snap == null) {
                Report(generation, true, raw, current.progress(), null)
            } else {
                val location = raw.copy(latitude = snap.latitude, longitude = snap.longitude, bearing = snap.bearing.takeIf { it.isFinite() }?.toFloat() ?: raw.bearing)
                val progress = current.advance(snap)
                Report(generation, false, location, progress, voiceMilestone(progress))
            }
        }
        main.launch {
            if (report.generation != generation) return@launch
            if (report.offRoute) offRouteListeners.forEach { it.userOffRoute(report.location) }
            progressListeners.forEach { it.onProgressChange(report.location, report.progress) }
            report.milestone?.let { milestone -> milestoneListeners.forEach { it.onMilestoneEvent(report.progress, milestone.announcement, milestone) } }
        }
    }

    /**
     * The step's voice instructions run from far to near; the nearest one whose distance the user
     * has come within, and that was not spoken on this step yet, is reached (earlier ones passed
     * over are skipped).
     */
    private fun voiceMilestone(progress: RouteProgress): VoiceInstructionMilestone? {
        val step = progress.legIndex to progress.stepIndex
        if (step != spokenStep) { spokenStep = step; spokenIndex = -1 }
        val instructions = progress.currentLegStep.voiceInstructions.orEmpty()
        // One metre of slack, so the first instruction (at the step's whole distance) is reached at
        // the step's start.
        val reached = instructions.indices.lastOrNull { it > spokenIndex && (instructions[it].distanceAlongGeometry ?: 0.0) + 1.0 >= progress.stepDistanceRemaining } ?: return null
        spokenIndex = reached
        return VoiceInstructionMilestone(instructions[reached])
    }

    private class Report(val generation: Int, val offRoute: Boolean, val location: Location, val progress: RouteProgress, val milestone: VoiceInstructionMilestone?)

    private companion object {
        /** A fix farther than this from the route line is off route. */
        const val OFF_ROUTE_RADIUS_METERS = 50.0
    }
}
