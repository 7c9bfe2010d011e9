/*
 * Drives MainActivity end to end under Robolectric through its visible texts and content
 * descriptions. Screen finds nodes by name and runs pending main-looper work while it waits. The
 * test classes combine it with shadowed permissions, simulated GPS fixes, services started by hand
 * and synthetic touches on the map view. The FreshApp rule runs before the activity rule by its
 * order value, and each test checks both the screen and the MapsModel that ViewModelProvider
 * returns for the activity. Services the app starts are only recorded by Robolectric, so tests
 * create them with runService right after the tap that starts them.
 */
package io.github.quatetix.maps

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Finds and drives the screen by its texts and content descriptions, across all windows. */
internal class Screen(private val rule: ComposeTestRule) {
    /**
     * Matches a node whose text or content description equals text, or contains it when substring
     * is true.
     */
    private fun named(text: String, substring: Boolean = false) = hasText(text, substring) or hasContentDescription(text, substring)
    /**
     * Counts in the merged semantics tree, the default of onAllNodes; zero when nothing matches.
     */
    fun count(text: String, substring: Boolean = false) = rule.onAllNodes(named(text, substring)).fetchSemanticsNodes().size

    /** Waits for [done], running what the main looper was handed meanwhile (network results, map callbacks). */
    fun until(done: () -> Boolean) = rule.waitUntil(timeoutMillis = 15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * Succeeds once at least one node matches, and fails through until's 15-second timeout
     * otherwise.
     */
    fun see(text: String, substring: Boolean = false) = until { count(text, substring) > 0 }
    /**
     * Exact match only, so a longer text that contains text does not keep this waiting.
     */
    fun gone(text: String) = until { count(text) == 0 }

    /** Clicks the first control named [text] (not a text field) through its click action, wherever it is scrolled. */
    fun tap(text: String) {
        // Leaving out nodes with a set-text action keeps a text field whose text or hint equals
        // the name from being picked instead of the button.
        val control = named(text) and hasClickAction() and !hasSetTextAction()
        // Waiting first lets a control appear after a network answer or a map callback; only then
        // is the first match, in tree order, clicked.
        until { rule.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(control).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * Replaces the whole text of the first editable node whose text equals field exactly; it does
     * not wait, so the field must already be on screen.
     */
    fun type(field: String, text: String) = rule.onAllNodes(hasSetTextAction() and hasText(field)).onFirst().performTextReplacement(text)

    /**
     * Needs the "Search places" field to be showing; the Search button is then tapped through tap,
     * which waits for it.
     */
    fun search(text: String) { type("Search places", text); tap("Search") }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneTest {
    /**
     * Order 0 runs this rule before the activity rule below launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val screen = Screen(rule)
    /**
     * Getters rather than stored values, since rule.activity exists only once the activity rule
     * has launched it.
     */
    private val app get() = rule.activity.application
    /**
     * The same activity gives the same MapsModel instance, so the tests read the state the screen
     * uses.
     */
    private val model get() = ViewModelProvider(rule.activity)[MapsModel::class.java]
    /**
     * The fix used by every location test; its coordinates are compared exactly in job4.
     */
    private val station = Point(46.0582, 14.5103)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** A fresh fix at [point] from Robolectric's LocationManager. */
    private fun locate(point: Point) {
        // Both location permissions are granted before the fix is simulated, so the app may read
        // it.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // The GPS provider is marked enabled before a location is simulated for it.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = point.latitude; longitude = point.longitude; accuracy = 5f; speed = 10f
            // Time and elapsed time are both set to now, so the fix carries the current moment in
            // both clocks.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Hands the next service intent the app started to Robolectric, as the host would. */
    private inline fun <reified T : android.app.Service> runService() =
        Robolectric.buildService(T::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    private fun map(): Pair<MapView, MapLibreMap> {
        // Walks the view tree level by level: each step lists the children of the previous level,
        // and an empty level ends the sequence through takeIf returning null. first() throws if no
        // MapView is found.
        val view = generateSequence(listOf<View>(rule.activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<MapView>().first()
        var map: MapLibreMap? = null
        // The callback is posted to the main looper, and the idle below runs it, so map is set
        // before the !! at the return.
        view.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return view to map!!
    }

    /** A touch on the map view at [at], held for [hold] ms (long enough makes a long press). */
    private fun touch(at: LatLng, hold: Long) {
        val (view, map) = map()
        // Converts the geographic point to pixels in the view with the current camera, so the
        // touch lands on that place however the map is placed.
        val p = map.projection.toScreenLocation(at)
        val looper = shadowOf(Looper.getMainLooper())
        // Down and up share the down time t, and up is stamped t + hold; job1 holds 1000 ms for a
        // long press and job8 holds 50 ms for a tap.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        // Advances the looper's clock by hold, so timed gesture callbacks see the time pass
        // between down and up.
        looper.idleFor(Duration.ofMillis(hold))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, p.x, p.y, 0))
        // Another 500 ms after the up lets callbacks posted for the gesture run before the test
        // looks at the screen.
        looper.idleFor(Duration.ofMillis(500))
        rule.waitForIdle()
    }

    /**
     * A dark appearance must reach the map as DARK_MAP_STYLE, and a long press must select the
     * pressed point to within 0.001 degrees of latitude.
     */
    @Test fun job1StyleByAppearanceAndLongPressPicksAPlace() {
        screen.tap("Use online maps")
        screen.tap("Options"); screen.tap("Dark"); screen.tap("Back")
        val map = map().second
        // Styles load asynchronously, so the test polls until the map reports the new style URI.
        screen.until { map.style?.uri == DARK_MAP_STYLE }
        touch(LatLng(46.06, 14.51), 1_000)
        screen.see("Map location")
        screen.see("Directions here")
        assertEquals(46.06, model.selected!!.point.latitude, 1e-3)
    }

    /**
     * Covers search, place details, the recent lists and clearing them, and then coordinate search
     * with online maps turned off.
     */
    @Test fun job2SearchHistoryAndRecentPlaces() {
        screen.tap("Use online maps")
        screen.search("Ljubljana")
        screen.see("Ljubljana Castle")
        screen.tap("Ljubljana Castle")
        screen.see("Use as starting point")
        // A click on the first editable node, the search field, is what brings up the recent
        // searches and recent places.
        rule.onAllNodes(hasSetTextAction()).onFirst().performClick()
        screen.see("Recent searches"); screen.see("Recent places")
        screen.tap("Clear search history")
        screen.gone("Recent places")
        assertTrue(model.history.isEmpty() && model.recent.isEmpty())
        // Coordinates are found locally, also with online maps off.
        screen.tap("Options"); screen.tap("Online maps"); screen.tap("Back")
        screen.search("46.0490, 14.5086")
        screen.tap("Coordinates")
        // Point is compared with equals, so the text "46.0490, 14.5086" must give exactly these
        // two values.
        assertEquals(Point(46.0490, 14.5086), model.selected!!.point)
    }

    /**
     * Grants location, simulates a fix and expects the model's location point to equal that fix
     * exactly.
     */
    @Test fun job4ShowMyLocation() {
        locate(station)
        screen.tap("Show my location")
        screen.see("Showing your requested location.")
        assertEquals(station, model.locationPoint)
    }

    /**
     * Runs guidance from the simulated location to a searched place, then checks the instruction,
     * voice off and ending.
     */
    @Test fun job5GuidanceFromYourLocation() {
        locate(station)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        screen.tap("Use online maps")
        screen.search("Castle")
        screen.tap("Ljubljana Castle")
        screen.tap("Directions here")
        screen.tap("Directions")
        screen.see("Start navigation")
        screen.tap("Start navigation")
        // Start navigation only records the service start, so the service is created here and run
        // through one start command.
        val service = runService<GuidanceService>()
        try {
            screen.see("Waiting for a precise location.")
            // Fixes until the service, which subscribes on its own, has one.
            screen.until { locate(station); model.guidance.instruction.isNotBlank() && !model.guidance.waiting }
            screen.see(model.guidance.instruction)
            screen.see("Arrive at", substring = true)
            screen.tap("Turn voice off")
            assertFalse(model.voice)
            screen.tap("End")
        } finally { service.destroy() }
        screen.gone("End")
    }

    /**
     * Saves a place, reopens it from the saved list, turns search history off and clears saved
     * places, checking the model after each step.
     */
    @Test fun job6SavedPlacesAndHistoryOff() {
        screen.tap("Use online maps")
        screen.search("Castle")
        screen.tap("Ljubljana Castle")
        screen.tap("Save place")
        screen.see("Remove from saved")
        screen.tap("Close")
        screen.tap("Saved places")
        screen.tap("Ljubljana Castle")
        screen.see("Remove from saved")
        screen.tap("Options")
        screen.tap("Search history")
        // Turning search history off is expected to empty the history and the recent places as
        // well.
        assertFalse(model.historyEnabled)
        assertTrue(model.history.isEmpty() && model.recent.isEmpty())
        screen.tap("Clear saved places")
        assertTrue(model.saved.isEmpty())
    }

    /**
     * An http style URL must be rejected with the message below; the default Providers().style
     * must then be accepted together with OSRM routing.
     */
    @Test fun job7Settings() {
        screen.tap("Options")
        screen.type("Map style URL", "http://tiles.example/style")
        screen.tap("Save providers")
        screen.see("Use an HTTPS provider URL without credentials, query or fragment.")
        screen.type("Map style URL", Providers().style)
        screen.tap("OSRM (route preview)")
        screen.tap("Save providers")
        screen.see("Providers saved.")
        assertEquals(RoutingKind.OSRM, model.providers.kind)
        screen.tap("Deutsch"); screen.tap("Voice guidance"); screen.tap("Heading up"); screen.tap("Auto zoom")
        screen.tap("Light"); screen.tap("Online maps")
        // SetProgress sets the slider straight to 18.5, which the model must hold to within 0.01.
        rule.onNode(hasContentDescription("Navigation zoom")).performSemanticsAction(SemanticsActions.SetProgress) { it(18.5f) }
        with(model) {
            assertEquals("de-DE", language)
            // The four taps above must leave language German and voice, heading up and auto zoom
            // all off.
            assertFalse(voice || headingUp || autoZoom)
            assertEquals(MapAppearance.LIGHT, mapAppearance)
            assertTrue(online)
            assertEquals(18.5, navigationZoom, 0.01)
        }
    }

    /**
     * Turns on satellite imagery and speed cameras, loads the area's map details and then taps a
     * loaded marker.
     */
    @Test fun job8LayersAreaLoadAndMarkerDetails() {
        screen.tap("Use online maps")
        screen.tap("Map layers")
        screen.tap("Satellite imagery")
        screen.see("EOX · Copernicus 2025")
        screen.tap("Speed cameras")
        screen.tap("Load area")
        screen.see("map details loaded.", substring = true)
        screen.tap("Close")
        // Held for only 50 ms, so it counts as a tap and opens the marker's details rather than a
        // long-press selection.
        touch(LatLng(46.0583, 14.5121), 50)
        screen.see("Set as destination")
        assertNotNull(model.selectedInterest)
    }

    /**
     * Downloads a country package, selects it and goes back to the default, imports a copy through
     * the document picker, then removes the import.
     */
    @Test fun job9OfflineMapDownloadUseImportRemove() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        screen.tap("Offline maps")
        screen.tap("Download over Wi-Fi only")
        screen.type("Search countries", "Slovenia")
        screen.tap("Check")
        screen.see("complete country/region map package", substring = true)
        screen.tap("Download")
        // Download only records the service start, so the service is created and run here before
        // the test waits for packs to fill.
        runService<OfflineDownloadService>()
        screen.until { model.packs.isNotEmpty() }
        // onNode needs exactly one selectable node, here the single downloaded package.
        rule.onNode(isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(model.packs.first(), model.offlinePack)
        screen.tap("Use default")
        // Import a copy of the downloaded package through the document picker.
        val copy = File(app.cacheDir, "copy.mbtiles")
        // The copy is the same file the store holds for the first package, so the import has real
        // package data behind a file URI.
        model.offlineStore.path(model.packs.first()).copyTo(copy)
        screen.tap("Import MBTiles")
        // The picker is not shown under Robolectric; its recorded intent is answered with
        // RESULT_OK and the copy's URI.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        screen.see("Offline map imported. Choose it under Downloaded maps.")
        screen.tap("Remove Imported map")
        screen.tap("Remove")
        // Removing the import must leave only the downloaded package.
        screen.until { model.packs.size == 1 }
    }

    /**
     * A late answer for an earlier region must not replace the newer check, so Download must start
     * the later region with its own probed size.
     */
    @Test fun job9LateCheckOfAnEarlierRegionKeepsTheNewerOne() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val (earlier, later) = listOf("liechtenstein", "slovenia").map { id -> model.regions.first { it.id == id } }
        // The later region's expected size is probed before the test starts, giving the text and
        // the extra checked below.
        val expected = probePackage(later)
        // Holds the earlier region's check until the later one is shown, then lets it answer; the
        // short wait after its answer lets the late result reach the page before Download.
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // HttpURLConnection asks the default ResponseCache before each request and offers it each
        // response; both methods return null, so nothing is cached and every request still goes to
        // the network.
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? {
                // Blocks the request thread for the earlier region only, until release is counted
                // down.
                if (uri.toString() == earlier.url) release.await()
                return null
            }
            override fun put(uri: URI, connection: URLConnection): CacheRequest? {
                // Signals that the earlier region's response has arrived.
                if (uri.toString() == earlier.url) answered.countDown()
                return null
            }
        })
        try {
            screen.tap("Offline maps")
            screen.type("Search countries", earlier.name)
            screen.tap("Check")
            screen.tap("Cancel")
            screen.type("Search countries", later.name)
            screen.tap("Check")
            // The later region's size must be shown while the earlier check is still held.
            screen.see("${expected.bytes.byteText()} · complete country/region map package")
            release.countDown()
            // Waits for the earlier answer, then 300 ms so its result reaches the page before
            // Download is tapped.
            answered.await()
            Thread.sleep(300)
            screen.tap("Download")
        } finally {
            // Runs even if a step above fails, so the blocking cache is not left in place for
            // other tests.
            ResponseCache.setDefault(null)
        }
        val started = shadowOf(app).nextStartedService
        // The recorded start must name the later region and carry its probed size; getLongExtra
        // gives 0 if the extra is missing.
        assertEquals(later.id, started.getStringExtra("region"))
        assertEquals(expected.bytes, started.getLongExtra("expected-size", 0))
    }

    /**
     * Checks the routing tile for the current area, downloads it, turns on offline routing and
     * removes the tile again.
     */
    @Test fun job10RoutingDataCheckDownloadRemove() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        screen.tap("Offline maps")
        screen.tap("Download over Wi-Fi only")
        screen.tap("Check routing data for this area")
        screen.see("Download routing data?")
        screen.tap("Confirm")
        runService<RoutingDownloadService>()
        // The tile's file name is both its list entry and part of its remove control's
        // description.
        screen.see("E10_N45.rd5")
        screen.tap("Use offline routing")
        assertTrue(model.offlineRouting)
        screen.tap("Remove routing tile E10_N45.rd5")
        screen.tap("Confirm")
        screen.gone("E10_N45.rd5")
    }
}

/** Job 11: MainActivity launched by geo: and google.navigation: links. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeepLinkTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    /**
     * An empty compose rule, because each test launches MainActivity itself with its own intent.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val screen = Screen(rule)

    /**
     * An explicit ACTION_VIEW intent for MainActivity carrying the link as data, as a link from
     * another app would arrive.
     */
    private fun open(link: String) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java),
    )

    @Test fun geoCoordinatesSelectThePlace() {
        // use closes the scenario at the end, so the activity does not outlive the test.
        open("geo:0,0?q=46.0490,14.5086(Ljubljana Castle)").use {
            screen.see("Ljubljana Castle")
            screen.see("Directions here")
        }
    }

    @Test fun navigationQuerySearches() {
        // Online maps are turned on before launch, so the navigation query is searched online.
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("maps", 0).edit().putBoolean("online", true).commit()
        open("google.navigation:q=Bled").use {
            screen.see("Lake Bled")
            screen.tap("Lake Bled")
            screen.see("Use as starting point")
        }
    }
}
