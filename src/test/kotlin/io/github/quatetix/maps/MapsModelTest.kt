/*
 * Drives MapsModel through its public calls under Robolectric: place search and history, online
 * and offline directions, location request tokens, stops and saved places, and the map-detail
 * lookup's spacing, caching and backoff. Work the model finishes asynchronously is awaited with
 * until, which keeps running the main looper so results posted there can land. FreshApp resets
 * static state before each test so nothing carries over between tests. The interest test replaces
 * the model's lookup and clock with lambdas, so its timing depends only on the fake now value.
 */
package io.github.quatetix.maps

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new application and restarts its clock; this clears what a test would otherwise
 * inherit from the one before: the shared view-model factory's application and the app-wide request spacing.
 */
class FreshApp : ExternalResource() {
    /**
     * Runs before each test, ahead of any MapsModel construction.
     */
    override fun before() {
        // Clears the private static _instance of AndroidViewModelFactory by reflection; otherwise
        // the cached factory would keep the previous test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Sets MapsNetwork's static lastRequest to -1100 ms. A clock restarted near zero then
        // reads at least 1100 ms after that "last request", instead of comparing against the
        // previous test's time.
        MapsNetwork::class.java.getDeclaredField("lastRequest").apply { isAccessible = true }.setLong(null, -1_100L)
    }
}

@RunWith(RobolectricTestRunner::class)
class MapsModelTest {
    @get:Rule val fresh = FreshApp()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val ljubljana = Place("Ljubljana", "", Point(46.0511, 14.5051))
    private val kranj = Place("Kranj", "", Point(46.2389, 14.3556))

    /**
     * Polls condition for up to 20 s. Each round idles the main looper so posted results run, then
     * sleeps 20 ms so worker threads can progress. On timeout, check throws
     * IllegalStateException("timed out").
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A model with online maps switched on, for tests that need network-backed search or routing.
     */
    private fun online() = MapsModel(app).apply { online(true) }

    @Test fun placeNamesNeedOnlineMapsAndHistoryOffRecordsNothing() {
        val model = MapsModel(app)
        // Online maps start off, so a search only sets a hint message.
        model.query = "Maribor"; model.search()
        assertEquals("Enable online maps in Settings to search places.", model.message)
        model.online(true)
        // With history off, a search that does return results leaves history empty.
        model.historyEnabled(false)
        model.search()
        until { model.results.isNotEmpty() }
        assertEquals(emptyList<String>(), model.history)
    }

    @Test fun directionsOnlineWithAlternativesAndOffline() {
        val model = online()
        model.select(ljubljana, RouteEndpoint.START); model.select(kranj)
        model.directions()
        until { !model.busy }
        assertNull(model.message)
        // The default providers are expected to give three alternatives, and the chosen route
        // carries navigation JSON.
        assertEquals(3, model.alternatives.size)
        assertNotNull(model.route!!.navigationJson)

        // An OSRM provider rejects avoidance preferences with a message. Without preferences it
        // still routes, but with no navigation JSON.
        model.providers(Providers(routing = "https://routing.openstreetmap.de", kind = RoutingKind.OSRM))
        model.preferences(RoutePreferences(avoidTolls = true))
        model.directions()
        until { !model.busy }
        assertTrue(model.message!!.startsWith("This OSRM provider does not support avoidance options."))
        model.preferences(RoutePreferences())
        model.directions()
        until { !model.busy }
        assertNull(model.route!!.navigationJson)

        // Offline routing with the area's routing tile on the device.
        routingTileFile(app, ljubljana.point)
        model.offlineRouting(true)
        model.directions()
        until { !model.busy }
        // The tile holds no road data, so the offline route is only its two endpoints.
        assertTrue(model.route!!.offline)
        assertEquals(listOf(ljubljana.point, kranj.point), model.route!!.points)
    }

    @Test fun locationRequestsAnswerOnlyTheCurrentToken() {
        val model = MapsModel(app)
        // A route location request without a destination is refused (null token) with a message.
        // With a destination but neither online maps nor routing data, it is refused with a
        // different message.
        assertNull(model.beginLocationRequest(forRoute = true))
        assertEquals("Choose a destination first.", model.message)
        model.select(kranj)
        assertNull(model.beginLocationRequest(forRoute = true))
        assertEquals("Enable online maps or download routing data under Offline maps to calculate a route.", model.message)

        // Only the newest token is answered: a location or failure under the older token changes
        // nothing, and the message stays at the in-progress text.
        val stale = model.beginLocationRequest(forRoute = false)!!
        val current = model.beginLocationRequest(forRoute = false)!!
        model.location(Point(46.1, 14.4), stale)
        assertNull(model.locationPoint)
        model.locationFailed(stale, "late failure")
        assertEquals("Finding your location…", model.message)
        // The current token's location is stored, sets the confirmation message and ends locating.
        model.location(Point(46.1, 14.4), current)
        assertEquals(Point(46.1, 14.4), model.locationPoint)
        assertEquals("Showing your requested location.", model.message)
        assertFalse(model.locating)
        // A failure under the current token shows its own text as the message.
        val failing = model.beginLocationRequest(forRoute = false)!!
        model.locationFailed(failing, "No location provider is enabled.")
        assertEquals("No location provider is enabled.", model.message)
    }

    @Test fun stopsSavedPlacesAndDestinations() {
        val model = MapsModel(app)
        model.select(kranj)
        // Nine distinct stops, each 0.01° of longitude apart.
        val stops = List(9) { Place("Stop $it", "", Point(46.1, 14.4 + it / 100.0)) }
        // Refused in turn: nine stops, two stops at the same point under different names, and a
        // stop at the destination's point. All three leave the same message.
        assertFalse(model.applyStops(stops))
        assertFalse(model.applyStops(listOf(stops[0], stops[0].copy(name = "Again"))))
        assertFalse(model.applyStops(listOf(stops[0], kranj.copy(name = "Kranj centre"))))
        assertEquals("Choose up to eight different stops before the destination.", model.message)
        // Eight distinct stops are accepted.
        assertTrue(model.applyStops(stops.take(8)))
        assertEquals(8, model.stops.size)
        // While guidance is active and waiting, an edit based on a stop list that differs from the
        // current one is refused as outdated. An edit based on the current list is refused until a
        // precise location arrives.
        model.guidance = GuidanceState(active = true, waiting = true, stops = stops.take(2))
        model.stops = stops.take(2)
        assertFalse(model.applyStops(stops.take(1), expectedStops = stops.take(8)))
        assertTrue(model.message!!.startsWith("The trip progressed while editing."))
        assertFalse(model.applyStops(stops.take(1), expectedStops = stops.take(2)))
        assertTrue(model.message!!.startsWith("Wait for a precise location"))
        // Opening another destination during active guidance is refused.
        openDestination(model, navigationDestination("geo:0,0?q=Maribor")!!)
        assertEquals("Stop the current trip before choosing another destination.", model.message)
        // Guidance is reset so the saved-place checks below run without an active trip.
        model.guidance = GuidanceState()

        model.select(ljubljana)
        // toggleSaved adds the selected place, and a second call removes it.
        model.toggleSaved(); assertEquals(listOf(ljubljana), model.saved)
        model.toggleSaved(); assertEquals(emptyList<Place>(), model.saved)
        // 201 distinct places are saved one by one; the list keeps 200, newest first, so P200
        // leads and P0 is gone.
        repeat(201) { model.select(Place("P$it", "", Point(45.0, 13.0 + it / 1000.0))); model.toggleSaved() }
        assertEquals(200, model.saved.size)
        assertEquals("P200", model.saved.first().name)
        // A fresh model sees the same 200 places, so the saved list persists beyond one model.
        assertEquals(200, MapsModel(app).saved.size)
    }

    @Test fun interestLookupsAreSpacedCachedAndBackedOff() {
        val model = online()
        // now is the fake clock the model reads through interestClock; every 31_000 step below
        // moves it past a spacing interval.
        var now = 0L
        val asked = mutableListOf<MapBounds>()
        // answer is swapped in each phase; the lookup records every area it is asked for before
        // answering.
        var answer: (MapBounds, Set<InterestKind>) -> InterestBatch = { bounds, kinds ->
            InterestBatch(bounds, kinds, System.currentTimeMillis(), listOf(MapInterest("node/1", InterestKind.FUEL, "Petrol", "Fuel", bounds.center)))
        }
        model.interestClock = { now }
        // The lookup's third argument is ignored here.
        model.interestLookup = { bounds, kinds, _ -> asked += bounds; answer(bounds, kinds) }
        model.pois(true)
        val view = MapBounds(46.04, 14.49, 46.06, 14.52)
        model.viewport = view
        model.interestsVisible(true)
        until { model.interestBatch != null && !model.interestBusy }
        // The first load asks for the prefetch area around the viewport, not the viewport itself.
        assertEquals(listOf(interestPrefetchArea(view)), asked)
        assertEquals("1 map details loaded.", model.interestMessage)
        assertEquals(listOf("node/1"), model.visibleInterests.map { it.id })
        // Even 31 s later, an automatic refresh for the same viewport makes no new lookup, because
        // the loaded batch still covers it.
        now += 31_000
        model.refreshInterestsAutomatically()
        assertEquals(1, asked.size)

        answer = { bounds, kinds -> InterestBatch(bounds, kinds, System.currentTimeMillis(), emptyList(), truncated = true) }
        // A viewport outside the cached area triggers a lookup (asked becomes 2). An immediate
        // second refresh at the same time makes none.
        model.viewport = MapBounds(46.10, 14.49, 46.12, 14.52)
        model.refreshInterestsAutomatically()
        until { !model.interestBusy }
        model.refreshInterestsAutomatically()
        assertEquals(2, asked.size)
        now += 31_000
        // After the truncated empty answer, the next lookup is expected to ask for exactly the
        // viewport rather than a prefetch area.
        model.viewport = MapBounds(46.20, 14.49, 46.22, 14.52)
        model.refreshInterestsAutomatically()
        until { !model.interestBusy }
        assertEquals(model.viewport, asked.last())

        // A failing lookup keeps the previous details and reports the failure.
        answer = { _, _ -> throw IOException("offline") }
        now += 31_000
        model.viewport = view.copy(south = 46.30, north = 46.32)
        model.loadInterests()
        until { !model.interestBusy }
        assertEquals("Cannot reach map details. Previous details are kept; retry when connected.", model.interestMessage)
        // One minute after the failure, a manual load is still held back and only reports the
        // remaining wait.
        now += 60_000
        model.loadInterests()
        assertEquals("Next area check in 60 seconds. Saved details are kept.", model.interestMessage)

        // Changing the interest provider discards the loaded batch.
        model.interestProvider("https://overpass.example/api/interpreter")
        assertNull(model.interestBatch)
    }
}
