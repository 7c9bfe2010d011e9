/*
 * Runs guidance end to end: each test builds a GuidanceRequest over the route a → corner → b,
 * calls GuidanceSession.begin, and builds GuidanceService from the intent that begin started.
 * Later commands such as voice, stop changes and dismissals are sent by GuidanceSession as further
 * intents, which send() hands to the running service. Locations come either from CarReplayEngine
 * or from the Fixes engine, whose points the test pushes. Speech uses Robolectric's TextToSpeech
 * shadow, and the test fires its init callback. Assertions read GuidanceSession.state.
 */
package io.github.quatetix.maps

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.navigation.core.location.Location
import org.maplibre.navigation.core.location.engine.LocationEngine
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/** Guidance through GuidanceSession and GuidanceService, started with the intents the app sends, on routes in the Directions shape. */
@RunWith(RobolectricTestRunner::class)
class GuidanceServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val services = mutableListOf<ServiceController<GuidanceService>>()
    private val state get() = GuidanceSession.state.value
    /**
     * The route runs north from a to corner, about 334 m (0.003° of latitude), then east to b, so
     * the first maneuver is a right turn.
     */
    private val a = Point(52.5200, 13.4000)
    private val corner = Point(52.5230, 13.4000)
    private val b = Point(52.5230, 13.4040)
    private val museum = Place("Museum", "Street 1", b)
    private val planned = directionsRoute(listOf(a, corner, b))

    @Before fun reset() {
        GuidanceSession.state.value = GuidanceState()
        // Only en-US is made available, so a de-DE request later has no voice data.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    }

    @After fun end() = services.forEach { it.destroy() }

    /** Fixes the test pushes, with the current time, accuracy 5 m and 10 m/s. */
    private class Fixes : LocationEngine {
        /**
         * The spare buffer lets tryEmit succeed without suspending while a collector is attached.
         */
        val flow = MutableSharedFlow<Location>(extraBufferCapacity = 16)
        override fun listenToLocation(request: LocationEngine.Request) = flow
        /**
         * With no last location, guidance waits for the first pushed fix.
         */
        override suspend fun getLastLocation(): Location? = null
    }

    private fun Fixes.at(p: Point) {
        // The flow has no replay, so a point emitted before guidance subscribes would be lost.
        until { flow.subscriptionCount.value > 0 }
        flow.tryEmit(Location(p.latitude, p.longitude, 5f, speedMetersPerSeconds = 10f, timeMilliseconds = System.currentTimeMillis()))
    }

    private fun request(engine: LocationEngine, language: String = "en-US", reroute: (suspend (Point, List<Place>) -> Route?)? = null) =
        GuidanceRequest(planned, museum, Providers(), Travel.CAR, RoutePreferences(), language, true, engine, rerouteOverride = reroute)

    /**
     * The service is created and given start id 1, as the system would do for the first start.
     */
    private fun begin(request: GuidanceRequest): GuidanceService {
        GuidanceSession.begin(app, request)
        return Robolectric.buildService(GuidanceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).also { services += it }.get()
    }

    /** Hands the next intent GuidanceSession sent to the running service. */
    private fun GuidanceService.send() = onStartCommand(shadowOf(app).nextStartedService, 0, 2)

    /**
     * Reads the most recently created TextToSpeech, so it follows a replacement after a new begin.
     */
    private fun speech() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out at $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test fun replayedDriveWaitsGuidesAndArrives() {
        val service = begin(request(CarReplayEngine(planned.points)))
        // Right after begin, before any fix, the session is active but waiting, and it holds the
        // exact route instance it was given.
        assertTrue(state.active && state.waiting)
        assertSame(planned, state.route)
        assertEquals(museum, state.destination)
        // A successful speech init leaves no voice issue.
        speech().onInitListener.onInit(TextToSpeech.SUCCESS)
        until { !state.waiting && state.instruction.isNotBlank() }
        assertEquals("Turn right", state.instruction)
        assertEquals("turn" to "right", state.maneuver to state.modifier)
        assertTrue(state.nextMeters > 0 && state.remainingMeters > state.nextMeters && state.remainingMeters <= planned.meters + 1)
        assertTrue(state.remainingSeconds > 0)
        assertEquals(28.8, state.speedKmh!!, 0.01)
        assertEquals(PostedLimit("50", "km/h"), state.speedLimit)
        assertNull(state.voiceIssue)
        // On arrival, guidance is no longer active and the service stops itself.
        until { state.arrived }
        assertFalse(state.active)
        assertEquals("You have arrived at Museum.", state.message)
        until { shadowOf(service).isStoppedBySelf }
    }

    @Test fun offRouteFixReroutesAfterADismissedFailure() {
        val fixes = Fixes()
        val away = Point(52.5200, 13.4060)
        val asked = mutableListOf<Point>()
        // The reroute stub records where it was asked from and fails the first time, returning
        // null, so the first off-route fix ends in a trip issue instead of a new route.
        val service = begin(request(fixes) { from, _ -> asked += from; if (asked.size == 1) null else directionsRoute(listOf(from, Point(52.5230, 13.4060), b)) })
        fixes.at(a)
        until { !state.waiting && state.remainingMeters > 0 }
        fixes.at(away)
        until { state.tripIssue != null }
        // While the issue stands, the position shown is the raw off-route fix and the planned
        // route is kept.
        assertTrue(state.offRoute && !state.rerouting)
        assertEquals(away, navigationPosition(state))
        assertSame(planned, state.route)
        // The dismissal only takes effect once its intent reaches the service.
        GuidanceSession.dismissTripIssue(app)
        service.send()
        assertNull(state.tripIssue)
        fixes.at(away)
        until { state.route !== planned && !state.rerouting }
        // Both reroute attempts started from the off-route point; the second one produced the
        // route now in use.
        assertEquals(listOf(away, away), asked)
        assertEquals(away, state.route!!.points.first())
        assertFalse(state.offRoute)
        fixes.at(b)
        until { state.arrived }
    }

    @Test fun changedStopsRerouteAndAStopIsPassed() {
        val fixes = Fixes()
        val stop = Place("Corner", "", corner)
        // Builds the replacement from consecutive pairs of from, each stop and b; for a start at a
        // with the stop at corner, the pairs are [a, corner] and [corner, b].
        val service = begin(request(fixes) { from, stops -> directionsRoute(*(listOf(from) + stops.map(Place::point) + b).zipWithNext { x, y -> listOf(x, y) }.toTypedArray()) })
        fixes.at(a)
        until { !state.waiting && state.remainingMeters > 0 }
        GuidanceSession.changeStops(app, listOf(stop))
        service.send()
        until { state.stops == listOf(stop) && !state.rerouting }
        assertNotSame(planned, state.route)
        fixes.at(corner)
        // Reaching the corner drops it from the stops.
        until { state.stops.isEmpty() }
        // Corner to b is 0.004° of longitude at about 52.5° N, roughly 270 m, so the remaining
        // distance falls within 1 to 300 m.
        until { state.remainingMeters in 1.0..300.0 }
        assertTrue(state.active)
    }

    @Test fun voiceTurnsOffAndOn() {
        val fixes = Fixes()
        val service = begin(request(fixes))
        speech().onInitListener.onInit(TextToSpeech.SUCCESS)
        // Turning voice off stops any speech in progress.
        GuidanceSession.voice(app, false)
        service.send()
        assertFalse(state.voice)
        assertTrue(speech().isStopped)
        // The departure's announcement comes with the first fix and is not spoken; on again, the next one is.
        fixes.at(a)
        until { state.remainingMeters > 0 }
        // The departure announcement came while voice was off, so nothing was spoken.
        assertEquals(emptyList<String>(), speech().spokenTextList)
        GuidanceSession.voice(app, true)
        service.send()
        assertTrue(state.voice)
        // The fix at the corner brings the next announcement, which is spoken now that voice is
        // on.
        fixes.at(corner)
        until { speech().lastSpokenText != null }
        // A new begin replaces the session; a language without voice data is reported.
        GuidanceSession.begin(app, request(Fixes(), "de-DE"))
        service.send()
        // The new session creates a new TextToSpeech, whose init this triggers.
        speech().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNotNull(state.voiceIssue)
    }

    @Test fun stopLeavesTheLastFixForTheMap() {
        val fixes = Fixes()
        begin(request(fixes))
        fixes.at(a)
        until { state.position != null }
        // Stop asks the system to stop the service; destroying it below completes the shutdown.
        GuidanceSession.stop(app)
        assertNotNull(shadowOf(app).nextStoppedService)
        services.removeAt(0).destroy()
        assertFalse(state.active || state.waiting)
        // After the end, the position for the map is the last fix itself.
        assertEquals(state.position, endedNavigationPosition(state, System.currentTimeMillis()))
        assertEquals(a.latitude, state.position!!.latitude, 1e-6)
    }
}
