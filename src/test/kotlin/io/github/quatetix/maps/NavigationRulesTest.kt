/*
 * Unit tests for pure navigation helpers and MapLibre location wrappers: camera pose interpolation
 * across the antimeridian, mapping guidance state to car app library maneuvers and cues, the rules
 * for moving to the next leg after a stop and for handing over a last position when navigation
 * ends, the GuidanceLocations filter around a LocationEngine, and the bearings CarReplayEngine
 * gives along a point list.
 */
package io.github.quatetix.maps

import androidx.car.app.navigation.model.Maneuver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.navigation.core.location.Location
import org.maplibre.navigation.core.location.engine.LocationEngine
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    private val stop = Point(46.05, 14.5)

    @Test fun poseInterpolationTakesTheShorterArc() {
        // Longitudes 179 and -179 are 2° apart across the antimeridian, and bearings 350 and 10
        // are 20° apart across north. Halfway is therefore longitude ±180 and bearing 0, not 0 and
        // 180.
        val a = NavigationPose(Point(10.0, 179.0), 350.0, 16.0, 0.0)
        val b = NavigationPose(Point(12.0, -179.0), 10.0, 18.0, 40.0)
        val middle = interpolatePose(a, b, 0.5)
        assertEquals(11.0, middle.point.latitude, 1e-9)
        assertEquals(180.0, kotlin.math.abs(middle.point.longitude), 1e-9)
        assertEquals(0.0, middle.bearing, 1e-9)
        assertEquals(17.0, middle.zoom, 1e-9)
        // The fraction is clamped: -1 returns a and 2 returns b unchanged.
        assertEquals(a, interpolatePose(a, b, -1.0))
        assertEquals(b, interpolatePose(a, b, 2.0))
    }

    @Test fun carStepMapsManeuversAndFallsBack() {
        // A turn with "sharp left" becomes a sharp-left maneuver, "new name" becomes straight, and
        // "continue" with "uturn" falls back to unknown.
        assertEquals(Maneuver.TYPE_TURN_SHARP_LEFT, carStep(GuidanceState(maneuver = "turn", modifier = "sharp left")).maneuver!!.type)
        assertEquals(Maneuver.TYPE_STRAIGHT, carStep(GuidanceState(maneuver = "new name")).maneuver!!.type)
        assertEquals(Maneuver.TYPE_UNKNOWN, carStep(GuidanceState(maneuver = "continue", modifier = "uturn")).maneuver!!.type)
        // Demo mode prefixes the default cue, and a guidance message replaces the cue.
        assertEquals("Demo · Follow the route", carStep(GuidanceState(), demo = true).cue.toString())
        assertEquals("Rerouting", carStep(GuidanceState(message = "Rerouting")).cue.toString())
    }

    @Test fun nextLegAfterStopNeedsAFreshAccurateFixAtTheStop() {
        val now = 1_000_000L
        // Leg 1 of 3 advances to leg 2 when a fix taken 1 s ago lies 0.0001° of latitude (about 11
        // m) from the stop with 10 m accuracy.
        assertEquals(2, nextLegAfterStop(1, 3, 20.0, stop, Point(46.0501, 14.5), 10f, now - 1_000, now))
        // There is no next leg after the last leg (index 2 of 3).
        assertNull(nextLegAfterStop(2, 3, 20.0, stop, stop, 10f, now, now))
        // Each of the remaining calls changes one input from an advancing case and gets null: the
        // 50.0 argument, 30 m accuracy, a 20 s old fix, and a fix 0.001° (about 111 m) from the
        // stop.
        assertNull(nextLegAfterStop(0, 3, 50.0, stop, stop, 10f, now, now))
        assertNull(nextLegAfterStop(0, 3, 20.0, stop, stop, 30f, now, now))
        assertNull(nextLegAfterStop(0, 3, 20.0, stop, stop, 10f, now - 20_000, now))
        assertNull(nextLegAfterStop(0, 3, 20.0, stop, Point(46.051, 14.5), 10f, now, now))
    }

    @Test fun endedNavigationHandsOverARecentAccurateFix() {
        val now = 5_000_000L
        val ended = GuidanceState(position = stop, rawPosition = Point(46.0, 14.0), accuracyMeters = 8f, fixTimeMilliseconds = now - 2_000)
        // An ended trip hands over the snapped position, or the raw one when off route.
        assertEquals(stop, endedNavigationPosition(ended, now))
        assertEquals(Point(46.0, 14.0), endedNavigationPosition(ended.copy(offRoute = true), now))
        // Nothing is handed over while active, at 80 m accuracy, or once the fix is 22 s old.
        assertNull(endedNavigationPosition(ended.copy(active = true), now))
        assertNull(endedNavigationPosition(ended.copy(accuracyMeters = 80f), now))
        assertNull(endedNavigationPosition(ended, now + 20_000))
    }

    @Test fun guidanceLocationsPassOnlyUsableFixesAndReportFailure() = runBlocking {
        val now = System.currentTimeMillis()
        fun fix(time: Long, accuracy: Float = 5f) = Location(46.05, 14.5, accuracy, timeMilliseconds = time)
        val source = object : LocationEngine {
            override fun listenToLocation(request: LocationEngine.Request): Flow<Location> = flow {
                // Five fixes and then an error: the 80 m fix, the 60 s old fix and a fix older
                // than one already passed are all dropped, so take(2) collects now and now + 1000
                // and cancels before the error is reached.
                emit(fix(now)); emit(fix(now, accuracy = 80f)); emit(fix(now - 60_000)); emit(fix(now - 500)); emit(fix(now + 1_000))
                error("provider gone")
            }
            override suspend fun getLastLocation(): Location? = fix(now - 30_000)
        }
        val fresh = mutableListOf<Location>()
        var failures = 0
        val locations = GuidanceLocations(source, { fresh += it }, { failures++ })
        assertEquals(listOf(now, now + 1_000), locations.listenToLocation(LocationEngine.Request()).take(2).toList().map { it.timeMilliseconds })
        assertEquals(fresh.map { it.timeMilliseconds }, listOf(now, now + 1_000))
        // getLastLocation returns the newest passed fix rather than the source's 30 s old one.
        assertEquals(now + 1_000, locations.getLastLocation()!!.timeMilliseconds)
        // A source that fails at once triggers the failure callback exactly once;
        // withTimeoutOrNull keeps the collection from blocking the test.
        val failing = GuidanceLocations(object : LocationEngine by source {
            override fun listenToLocation(request: LocationEngine.Request): Flow<Location> = flow { error("no permission") }
        }, {}, { failures++ })
        kotlinx.coroutines.withTimeoutOrNull(300) { failing.listenToLocation(LocationEngine.Request()).toList() }
        assertEquals(1, failures)

        // Replay over three points: heading east first gives bearing 90, then north gives 0, and
        // the last point keeps 0.
        val replay = CarReplayEngine(listOf(stop, Point(46.05, 14.51), Point(46.06, 14.51)))
        val driven = replay.listenToLocation(LocationEngine.Request()).take(3).toList()
        assertEquals(listOf(90f, 0f, 0f), driven.map { kotlin.math.round(it.bearing!!) })
    }
}
