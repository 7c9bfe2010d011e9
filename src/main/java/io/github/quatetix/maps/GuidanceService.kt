/*
 * Runs a foreground service that drives turn-by-turn guidance for a request it takes from
 * GuidanceSession by id. start builds a MapLibreNavigation over GuidanceLocations and wires three
 * listeners. offRoute flags a fix and may launch a reroute. progress publishes the step, distance,
 * time and speed-limit state and ends the run on arrival. milestone feeds voice instructions to
 * TextToSpeech. Every state change goes through publish into GuidanceSession.state, which the UI
 * reads. endSession bumps a session counter that keeps one run's late fixes out of the next, and
 * it must run before a new session starts and on destroy.
 */
package io.github.quatetix.maps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.maplibre.navigation.core.location.Location
import org.maplibre.navigation.core.location.engine.AndroidLocationEngineImpl
import org.maplibre.navigation.core.milestone.Milestone
import org.maplibre.navigation.core.navigation.MapLibreNavigation
import org.maplibre.navigation.core.routeprogress.RouteProgress

/**
 * Turn-by-turn guidance for the request GuidanceSession hands over: runs the navigation engine in
 * the foreground, publishes GuidanceSession.state, speaks the route's voice instructions and
 * reroutes.
 */
class GuidanceService : Service() {
    /**
     * Reroute jobs and the arrival wait run on the main thread. SupervisorJob keeps one failed
     * child from cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Created only when an online reroute first needs it.
     */
    private val network by lazy { MapsNetwork() }
    /**
     * Non-null only while a session runs. It is set after the route converts successfully and
     * cleared by endSession.
     */
    private var request: GuidanceRequest? = null
    private var navigation: MapLibreNavigation? = null
    /**
     * At most one reroute job at a time; reroute cancels the previous job before launching a new
     * one.
     */
    private var reroute: Job? = null
    private var speech: TextToSpeech? = null
    /**
     * True only once TextToSpeech has initialised and accepted the locale. Until then, milestones
     * park their text in pendingSpeech, which keeps only the latest instruction.
     */
    private var speechReady = false
    private var pendingSpeech: String? = null

    // Set by the off-route listener, which hears of a fix just before the progress listener does.
    private var offRouteFix = false
    /**
     * Time of the last failed reroute, or 0 when there is none. offRoute uses it for a 30 s wait
     * before trying again.
     */
    private var rerouteFailedAt = 0L
    /**
     * The last instruction put in the notification, so the notification is re-posted only when the
     * text changes.
     */
    private var shownInstruction: String? = null

    // Fixes arrive on the engine's thread; a session number keeps an ended session's fixes out.
    @Volatile private var session = 0

    /**
     * Clients only start this service; they never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every action is followed by the stop check below, so an intent that arrives with no session
     * running ends the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> start(intent.getStringExtra("session"))
            "trip" -> intent.getStringExtra("trip")?.let(GuidanceSession::takeStops)?.let(::changeStops)
            "dismiss-trip-error" -> if (navigation != null) {
                // Clearing the failure time lets the next off-route fix reroute at once instead of
                // waiting out the 30 s.
                rerouteFailedAt = 0L
                publish { it.copy(tripIssue = null) }
            }
            "voice-on" -> voice(true)
            "voice-off" -> voice(false)
        }
        // Without a running session (no request to take, or an action after the end) there is
        // nothing to do.
        if (navigation == null) stopSelf()
        // The system does not restart the service after killing it; the request has to be taken
        // from GuidanceSession again by a new start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // endSession bumps the session first, so late engine fixes are ignored. Cancelling the
        // scope then also stops a pending reroute and the arrival wait.
        endSession()
        scope.cancel()
        // The last fix stays in the state, for endedNavigationPosition.
        publish { it.copy(active = false, waiting = false, rerouting = false) }
        super.onDestroy()
    }

    private fun start(id: String?) {
        // Started with startForegroundService, so it goes to the foreground even when there is
        // nothing to run.
        val foreground = runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION, notification("Starting navigation"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        }
        // A null id, or one for which take yields nothing, returns here with no session running,
        // so onStartCommand then stops the service.
        val taken = id?.let(GuidanceSession::take) ?: return
        // A second begin replaces the running session.
        endSession()
        // The foreground result is checked only after the request is taken. That way the request
        // is consumed and its voice setting is kept in the error state.
        if (foreground.isFailure) {
            GuidanceSession.state.value = GuidanceState(voice = taken.voice, message = "Cannot start navigation. Allow precise location and notifications.")
            return
        }
        // The stored route is converted into the engine's directions format. Any exception here
        // becomes the "calculate again" message, and no session starts.
        val directions = runCatching { navigationRoute(taken.route, taken.providers, taken.language, taken.travel) }.getOrElse {
            GuidanceSession.state.value = GuidanceState(voice = taken.voice, message = "This route cannot be navigated. Calculate it again.")
            return
        }
        // The request is stored only after the conversion succeeds, so a failed start leaves
        // request null and the other actions do nothing.
        request = taken
        // Captured by the location callbacks below. Once endSession bumps session, callbacks from
        // this run do nothing.
        val current = ++session
        GuidanceSession.state.value = GuidanceState(
            active = true, waiting = true, route = taken.route, destination = taken.destination, stops = taken.stops,
            voice = taken.voice, message = "Waiting for a precise location.",
        )
        // The speech engine is created now, so it can initialise before the first milestone.
        if (taken.voice) speech()
        // Wraps the request's override engine, or the platform engine. Usable fixes go to the
        // first lambda; a location failure goes to the second.
        val locations = GuidanceLocations(
            taken.engineOverride ?: AndroidLocationEngineImpl(this),
            { fix -> if (session == current) fresh(fix) },
            { if (session == current) publish { it.copy(tripIssue = "Location is unavailable. Turn on location and allow precise location.") } },
        )
        // The listeners are added before startNavigation, so they are in place for its first
        // events.
        navigation = MapLibreNavigation(locationEngine = locations).apply {
            addOffRouteListener(::offRoute)
            addProgressChangeListener(::progress)
            addMilestoneEventListener(::milestone)
            startNavigation(directions)
        }
    }

    private fun endSession() {
        // Bumped first, so fixes still in flight on the engine thread for the old session are
        // dropped.
        session++
        navigation?.onDestroy()
        navigation = null
        reroute?.cancel()
        request = null
        offRouteFix = false
        rerouteFailedAt = 0L
        shownInstruction = null
        // The engine is stopped and shut down, and speechReady and pendingSpeech are reset, so a
        // new session waits for its own engine to be ready.
        speech?.stop()
        speech?.shutdown()
        speech = null
        speechReady = false
        pendingSpeech = null
    }

    // A usable fix (GuidanceLocations checked it): the raw position, its accuracy, time and speed.
    private fun fresh(fix: Location) = publish {
        if (!it.active) it else it.copy(
            waiting = false,
            message = if (it.waiting) null else it.message,
            rawPosition = Point(fix.latitude, fix.longitude),
            accuracyMeters = fix.accuracyMeters,
            fixTimeMilliseconds = fix.timeMilliseconds,
            speedKmh = gpsSpeedKmh(fix.speedMetersPerSeconds),
        )
    }

    /**
     * Called by the engine for each fix. The cases are checked in order: an off-route fix only
     * raises the off-route state; a reached intermediate stop moves on to the next leg; otherwise
     * the full progress state is published and arrival is checked.
     */
    private fun progress(location: Location, progress: RouteProgress) {
        val navigation = navigation ?: return
        val request = request ?: return
        // The flag is consumed here, so only the fix that the off-route listener saw is affected.
        if (offRouteFix) {
            offRouteFix = false
            publish { it.copy(offRoute = true) }
            return
        }
        val state = GuidanceSession.state.value
        val legs = progress.directionsRoute.legs
        // The last maneuver of the current leg is the stop, or the destination, at the leg's end.
        val end = progress.currentLeg.steps.last().maneuver.location
        // A stop reached: on to the next leg, and the stop leaves the list.
        nextLegAfterStop(
            progress.legIndex, legs.size, progress.legDistanceRemaining, Point(end.latitude(), end.longitude()),
            state.rawPosition, state.accuracyMeters, state.fixTimeMilliseconds, System.currentTimeMillis(),
        )?.let { next ->
            navigation.setIndex(next, 0)
            // Returns before publishing, so this fix's progress, still measured on the finished
            // leg, is never shown.
            publish { it.copy(stops = it.stops.drop(1)) }
            return
        }
        val upcoming = progress.upcomingStep ?: progress.currentLegStep
        val text = instructionText(progress)
        // Arrival counts only on the last leg and within the engine's arrival distance; earlier
        // legs are handled by the stop check above.
        val arrived = progress.legIndex == legs.lastIndex && progress.distanceRemaining <= navigation.options.metersRemainingTillArrival
        publish {
            it.copy(
                offRoute = false,
                instruction = text,
                maneuver = upcoming.maneuver.type.orEmpty(),
                modifier = upcoming.maneuver.modifier.orEmpty(),
                nextMeters = progress.stepDistanceRemaining,
                remainingMeters = progress.distanceRemaining,
                remainingSeconds = remainingTime(progress),
                position = Point(location.latitude, location.longitude),
                bearing = location.bearing?.toDouble() ?: it.bearing,
                speedLimit = postedLimit(progress.currentLegAnnotation?.maxSpeed),
            )
        }
        if (arrived) {
            // The engine stops here, but the service stays up until the arrival announcement can
            // finish.
            navigation.stopNavigation()
            val name = request.destination.name.take(160)
            publish {
                it.copy(
                    active = false, waiting = false, rerouting = false, arrived = true, nextMeters = 0.0,
                    remainingMeters = 0.0, remainingSeconds = 0.0,
                    message = if (name.isBlank()) "You have arrived." else "You have arrived at $name.",
                )
            }
            // The arrival announcement (spoken right after this) may finish, for up to 10 s, before
            // speech shuts down.
            scope.launch {
                var waited = 0
                // Polls every 250 ms, at most 40 times: a 3 s announcement lets the service stop
                // after about 3 s.
                while (speech?.isSpeaking == true && waited < 10_000) { delay(250); waited += 250 }
                stopSelf()
            }
        } else if (text != shownInstruction) {
            shownInstruction = text
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION, notification(text))
        }
    }

    // The current step's banner for the distance left describes the coming maneuver; without one,
    // the maneuver's own instruction.
    private fun instructionText(progress: RouteProgress): String {
        // Takes the last banner whose distance is at least what remains of the step. With banners
        // listed at 800 m then 200 m, 500 m left picks the 800 m banner and 150 m left picks the
        // 200 m one. Before any banner applies, the first one is used.
        val banners = progress.currentLegStep.bannerInstructions.orEmpty()
        val banner = banners.lastOrNull { it.distanceAlongGeometry >= progress.stepDistanceRemaining } ?: banners.firstOrNull()
        val upcoming = progress.upcomingStep ?: progress.currentLegStep
        // Falls back in turn: the banner's primary text, then the maneuver's own instruction, then
        // text built by instruction from the type, modifier, road name and exit (0 when there is
        // none).
        return banner?.primary?.text?.takeIf(String::isNotBlank)
            ?: upcoming.maneuver.instruction?.takeIf(String::isNotBlank)
            ?: instruction(upcoming.maneuver.type.orEmpty(), upcoming.maneuver.modifier.orEmpty(), upcoming.name.orEmpty(), upcoming.maneuver.exit ?: 0)
    }

    private fun offRoute(location: Location) {
        // Set even when no reroute starts, so the next progress call shows the off-route state
        // instead of a step on the old route.
        offRouteFix = true
        val state = GuidanceSession.state.value
        // One reroute at a time; after a failure, the next try waits for the dismissal or 30 s.
        if (reroute?.isActive == true || (state.tripIssue != null && System.currentTimeMillis() - rerouteFailedAt < 30_000)) return
        // Reroutes from this fix through the stops still ahead, with changed false, so a failure
        // reads as a lost route.
        reroute(Point(location.latitude, location.longitude), state.stops, false)
    }

    private fun changeStops(stops: List<Place>) {
        // Ignored outside an active session, including after arrival. The start point is the
        // freshest one known: the raw fix, then the snapped position, then the route's first point
        // if no fix has come yet.
        val request = request ?: return
        val state = GuidanceSession.state.value
        if (navigation == null || !state.active) return
        reroute(state.rawPosition ?: state.position ?: request.route.points.first(), stops, true)
    }

    // A new route from [from] through [stops] to the destination; the engine goes on along it.
    private fun reroute(from: Point, stops: List<Place>, changed: Boolean) {
        val request = request ?: return
        // Offline follows the route currently shown, which an earlier reroute may have replaced,
        // and falls back to the request's route.
        val offline = GuidanceSession.state.value.route?.offline ?: request.route.offline
        // Cancelling first means the latest from point and stops win over any reroute still
        // running.
        reroute?.cancel()
        publish { it.copy(rerouting = true) }
        reroute = scope.launch {
            try {
                val override = request.rerouteOverride
                val points = stops.map(Place::point)
                // The override receives from and the stops. The offline router receives one list:
                // from, the stops, then the destination. The network call receives them as
                // separate arguments. An empty result in any branch counts as a failure.
                val route = when {
                    override != null -> override(from, stops)
                    offline -> OfflineRouter(this@GuidanceService).routes(listOf(from) + points + request.destination.point, request.travel, request.preferences).firstOrNull()
                    else -> network.routes(from, request.destination.point, request.travel, request.providers, request.preferences, request.language, false, points).firstOrNull()
                } ?: throw IllegalStateException("No route")
                val directions = navigationRoute(route, request.providers, request.language, request.travel)
                // If the session ended while the route was being computed, navigation is null and
                // nothing is published.
                navigation?.startNavigation(directions) ?: return@launch
                publish { it.copy(route = route, stops = stops, rerouting = false, offRoute = false, tripIssue = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Starts the 30 s wait that offRoute checks before trying again.
                rerouteFailedAt = System.currentTimeMillis()
                publish {
                    it.copy(
                        rerouting = false,
                        tripIssue = if (changed) "Could not change the trip. Check the connection and try again." else "Could not find a new route. Return to the route or try again.",
                    )
                }
            }
        }
    }

    /**
     * Ignored without a session. Turning voice off drops the parked text and silences the current
     * utterance; turning it on builds the engine if needed.
     */
    private fun voice(enabled: Boolean) {
        if (navigation == null) return
        publish { it.copy(voice = enabled) }
        if (enabled) speech() else {
            pendingSpeech = null
            speech?.stop()
        }
    }

    private fun milestone(progress: RouteProgress, instruction: String?, milestone: Milestone) {
        // Speaks only while voice is on. Before the engine is ready, only the latest instruction
        // is kept.
        if (!GuidanceSession.state.value.voice || instruction.isNullOrBlank()) return
        if (speechReady) say(instruction) else pendingSpeech = instruction
    }

    private fun say(text: String) {
        // QUEUE_FLUSH makes a new instruction cut off the previous one. Only an ERROR result
        // becomes a voice issue; with no engine, speak is not called.
        if (speech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "guidance") == TextToSpeech.ERROR) {
            publish { it.copy(voiceIssue = "Voice guidance could not speak. Check the text-to-speech settings.") }
        }
    }

    // Made once, when voice is first on; speaks in the request's language once the engine is ready.
    private fun speech() {
        if (speech != null) return
        speech = TextToSpeech(this) { status ->
            val engine = speech ?: return@TextToSpeech
            val tag = request?.language.orEmpty()
            val locale = if (tag.isBlank()) Locale.getDefault() else Locale.forLanguageTag(tag)
            // A failed init is mapped to ERROR, so every failure lands below LANG_AVAILABLE.
            // Results of LANG_AVAILABLE or higher mean the language can be spoken.
            val result = if (status == TextToSpeech.SUCCESS) engine.setLanguage(locale) else TextToSpeech.ERROR
            speechReady = result >= TextToSpeech.LANG_AVAILABLE
            publish {
                it.copy(
                    voiceIssue = when {
                        status != TextToSpeech.SUCCESS -> "Voice guidance is unavailable. Install a text-to-speech engine."
                        // If the locale has no display name, the raw language tag is shown
                        // instead.
                        !speechReady -> "Voice guidance is not available in ${locale.displayLanguage.ifBlank { tag }}. Install its voice data."
                        else -> null
                    },
                )
            }
            // Voice may have been turned off during initialisation, so the parked text is spoken
            // only if voice is still on; it is cleared either way.
            if (speechReady && GuidanceSession.state.value.voice) pendingSpeech?.let(::say)
            pendingSpeech = null
        }
    }

    /**
     * update applies the change to the current value and retries if another thread changed it in
     * between, so updates from the engine thread and the main thread do not overwrite each other.
     */
    private fun publish(change: (GuidanceState) -> GuidanceState) = GuidanceSession.state.update(change)

    private fun notification(text: String): Notification {
        // Creating a channel that already exists changes nothing, so each notification call can
        // make sure the channel is there.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL, "Navigation", NotificationManager.IMPORTANCE_LOW))
        // When there is no launch intent, the notification has no tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle(request?.destination?.name?.takeIf(String::isNotBlank)?.take(160) ?: "Navigation")
            .setContentText(text.take(160))
            .setContentIntent(open)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .build()
    }

    private companion object {
        const val CHANNEL = "guidance"
        /**
         * One fixed id, so each notify replaces the foreground notification instead of adding a
         * new one.
         */
        const val NOTIFICATION = 7
    }
}
