/*
 * Runs the car app's session in Robolectric's car-app test host and checks what the host is shown.
 * Each test builds a session from AuroraCarAppService, moves it to RESUMED, reads the template the
 * host last received, and clicks rows and actions through their click delegates. Before each test,
 * the shared guidance state is reset, the "maps" preferences are filled with saved and recent
 * places, and the GPS provider is enabled. Sessions and guidance services started during a test
 * are collected so the teardown can destroy them. The helper `until` polls a condition, idling the
 * main looper, for up to 20 seconds.
 */
package io.github.quatetix.maps

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** Android Auto (jobs 12 to 15) through AuroraCarAppService's session in the app-testing host. */
@RunWith(RobolectricTestRunner::class)
class CarTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The three car services below are getters, so each access looks the service up again on this
     * context.
     */
    private val car = TestCarContext.createCarContext(app)
    private val screens get() = car.getCarService(TestScreenManager::class.java)
    private val host get() = car.getCarService(TestAppManager::class.java)
    private val nav get() = car.getCarService(TestNavigationManager::class.java)
    /**
     * Every service and session a test starts is added here, so end() tears them down even when an
     * assertion fails partway.
     */
    private val services = mutableListOf<ServiceController<GuidanceService>>()
    private val sessions = mutableListOf<SessionController>()
    /**
     * Position fed to simulated GPS fixes in the tests that need a location.
     */
    private val here = Point(46.0511, 14.5051)
    /**
     * Has no overrides, so every callback falls back to the interface defaults; the tests never
     * check click or search results through it.
     */
    private val done = object : OnDoneCallback {}

    @Before fun setUp() {
        // GuidanceSession.state is a shared singleton that outlives a test, so it is cleared
        // before each one.
        GuidanceSession.state.value = GuidanceState()
        // Builds a JSON array of n places named "name 1" to "name n", each a hundredth of a degree
        // further north; for example, "Saved 3" sits at 46.03, 14.5.
        fun places(name: String, n: Int) = JSONArray().apply { (1..n).forEach { put(placeJson(Place("$name $it", "Street $it", Point(46 + it / 100.0, 14.5)))) } }.toString()
        // commit() writes synchronously, so the prefs are in place before a session opens; 12
        // saved and 7 recent places produce the "12 places" and "7 places" rows asserted later.
        app.getSharedPreferences("maps", Context.MODE_PRIVATE).edit().putBoolean("online", true)
            .putString("saved", places("Saved", 12)).putString("recent", places("Recent", 7)).commit()
        // Without an enabled GPS provider, the locations simulated in fix() would not be
        // delivered.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun end() {
        // Sessions go to DESTROYED first, then each guidance service is destroyed.
        sessions.forEach { it.moveToState(Lifecycle.State.DESTROYED) }
        services.forEach { it.destroy() }
    }

    /**
     * Creates the car app service, asks it for a session and binds that session to the test car
     * context with a VIEW intent; a null link gives an intent with no data. RESUMED makes the
     * session build its first screen.
     */
    private fun open(link: String? = null) = SessionController(
        Robolectric.buildService(AuroraCarAppService::class.java).create().get().onCreateSession(), car,
        Intent(Intent.ACTION_VIEW).setData(link?.let(Uri::parse)),
    ).moveToState(Lifecycle.State.RESUMED).also { sessions += it }

    /**
     * Each round runs 20 ms of virtual main-looper time and sleeps 5 ms of real time so background
     * work can progress; after 20 s of wall time it fails and prints the guidance state without
     * its route.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "Timed out at ${GuidanceSession.state.value.copy(route = null)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** What the host draws now: the top screen's template (a screen the host shows is started by a ScreenController), the content inside a map template. */
    private fun raw(): Template {
        // Runs posted work first, so the top screen reflects every earlier click.
        shadowOf(Looper.getMainLooper()).idle()
        screens.top.let { if (!it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) ScreenController(it).moveToState(Lifecycle.State.RESUMED) }
        // invalidate() makes the host request a fresh template; the second element of the last
        // recorded pair is that template.
        screens.top.invalidate()
        return host.templatesReturned.last().second
    }

    /**
     * A map template is unwrapped to its content template; any other template is returned as it
     * is.
     */
    private fun shown() = raw().let { (it as? MapWithContentTemplate)?.contentTemplate ?: it }
    /**
     * A list's items, search results (empty when there are none yet), or pane rows; every item is
     * cast to Row, so a non-row item throws.
     */
    private fun rows(t: Template = shown()) = when (t) {
        is ListTemplate -> t.singleList!!.items
        is SearchTemplate -> t.itemList?.items.orEmpty()
        is PaneTemplate -> t.pane.rows
        else -> emptyList()
    }.map { it as Row }

    private fun titles(t: Template = shown()) = rows(t).map { it.title.toString() }
    /**
     * Only a NavigationTemplate is required to have an action strip; a list without one gives no
     * actions.
     */
    private fun actions(t: Template = shown()): List<Action> = when (t) {
        is PaneTemplate -> t.pane.actions
        is ListTemplate -> t.actionStrip?.actions.orEmpty()
        is NavigationTemplate -> t.actionStrip!!.actions
        else -> emptyList()
    }

    /**
     * A row with the title wins over an action with the same title; if neither exists, first()
     * throws NoSuchElementException.
     */
    private fun click(title: String, t: Template = shown()) =
        (rows(t).find { it.title.toString() == title }?.onClickDelegate ?: actions(t).first { it.title.toString() == title }.onClickDelegate)!!.sendClick(done)

    /**
     * Null unless the screen is a NavigationTemplate carrying RoutingInfo with a current step.
     */
    private fun step() = ((shown() as? NavigationTemplate)?.navigationInfo as? RoutingInfo)?.currentStep?.cue?.toString()

    /**
     * The fix is 5 m accurate at 10 m/s and is stamped with both the wall clock and elapsed
     * realtime, so it reads as current.
     */
    private fun fix(p: Point) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = p.latitude; longitude = p.longitude; accuracy = 5f; speed = 10f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    /** The service GuidanceSession started with an intent, run as the host's part. */
    private fun guidance() = Robolectric.buildService(GuidanceService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1).also { services += it }.get()

    /**
     * Runs one second of virtual time on the main looper.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun hasAction(title: String) = actions().any { it.title.toString() == title }
    /**
     * Submits the query as if typed on the car, then waits until the expected place is listed.
     */
    private fun search(query: String, place: String) {
        (shown() as SearchTemplate).searchCallbackDelegate.sendSearchSubmitted(query, done)
        until { place in titles() }
    }

    @Test fun homeSearchAndPagedPlaces() {
        open()
        assertEquals(listOf("Search", "Saved places", "Recent destinations"), titles())
        // drop(1) skips the Search row; each place row carries exactly one text, its count.
        assertEquals(listOf("12 places", "7 places"), rows().drop(1).map { it.texts.single().toString() })
        click("Saved places")
        // A page ends with the "More places" row, so it holds page.size − 1 places; with six
        // entries, for example, the next page starts at "Saved 6".
        val page = titles()
        assertEquals(listOf("Saved 1", "More places"), listOf(page.first(), page.last()))
        click("More places")
        assertEquals("Saved ${page.size}", titles().first())
        click("Previous")
        assertEquals(page, titles())
        // Returns to the home list before opening search.
        screens.pop()
        click("Search")
        search("Ljubljana", "Ljubljana Castle")
    }

    @Test fun previewRoutesGuidanceVoiceAndStop() {
        open()
        click("Search")
        search("Bled", "Bled")
        click("Bled")
        // Picking a search result opens the preview page on the same screen.
        assertEquals(CarPage.PREVIEW, (screens.top as CarMapsScreen).page)
        // Choosing locates: the car asks for the permission on the phone, then routes from the fix.
        val asked = car.lastPermissionRequestInfo!!
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.permissionsRequested)
        // The permission is granted in the shadow before the listener runs, so the app finds it
        // held when it reacts to the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        asked.listener.onRequestPermissionsResult(asked.permissionsRequested, emptyList())
        // Routing starts only once a fix arrives; the Routes action appears after that.
        fix(here)
        until { hasAction("Routes") }
        click("Routes")
        val routes = titles()
        assertTrue(routes.size > 1)
        // Choosing the second alternative returns to the preview, which then lists only that
        // route.
        click(routes[1])
        assertEquals(routes[1], rows().single().texts.single().toString())
        click("Start")
        // Start makes GuidanceSession start the service; guidance() builds it from that intent.
        guidance()
        // The host gets trip updates with the step as guidance runs.
        until { fix(here); !step().isNullOrBlank() && nav.navigationStartedCount == 1 && nav.tripsSent.lastOrNull()?.steps?.isNotEmpty() == true }
        assertEquals(GuidanceSession.state.value.instruction, step())
        // The second action is the voice toggle; its click sends an intent, which the next line
        // hands to the running service with start id 2.
        actions()[1].onClickDelegate!!.sendClick(done)
        services.last().get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        until { actions()[1].icon!!.icon!!.resId == R.drawable.car_voice_off }
        click("Stop")
        // Stop first shows a message; the home list returns only after the service is destroyed on
        // the next line.
        assertEquals("Stopping navigation…", (shown() as MessageTemplate).message.toString())
        services.removeAt(0).destroy()
        until { shown() is ListTemplate }
        assertEquals(listOf("Search", "Saved places", "Recent destinations"), titles())
        assertEquals(1, nav.navigationEndedCount)
    }

    @Test fun launchLinkPreviewsAndAutoDriveRunsATestDrive() {
        // Permission and a fix are set before the link opens, so the preview can route without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(here)
        // A geo link with coordinates and a label opens the preview for that point, titled by the
        // label.
        open("geo:0,0?q=46.3683,14.1146(Bled)")
        assertEquals(CarPage.PREVIEW, (screens.top as CarMapsScreen).page)
        until { hasAction("Start") }
        assertEquals("Bled", rows().single().title.toString())
        // With auto drive enabled before Start, the guidance cues are prefixed "Demo · ".
        nav.navigationManagerCallback!!.onAutoDriveEnabled()
        click("Start")
        guidance()
        until { step()?.startsWith("Demo · ") == true && nav.navigationStartedCount == 1 }
        // A stop from the host ends navigation once and stops the guidance service.
        nav.navigationManagerCallback!!.onStopNavigation()
        assertEquals(1, nav.navigationEndedCount)
        assertTrue(shadowOf(app).nextStoppedService != null)
    }

    @Test fun surfaceMapCameraAndNewIntent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(here)
        val session = open()
        // The session registers this surface callback with the host.
        val surface = host.surfaceCallback as CarMapSurface
        // An 800×480 surface at 160 dpi backed by a texture.
        surface.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), 800, 480, 160))
        assertTrue(surface.running)
        var map: MapLibreMap? = null
        // Searches the view tree depth-first and returns the first MapView found.
        fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }
        // The presentation may be replaced while the surface settles: always look at the latest one's map.
        fun latest(): MapLibreMap? {
            var found: MapLibreMap? = null
            // If there is no dialog yet this stays null; idling lets the getMapAsync callback run.
            ShadowDialog.getLatestDialog()?.window?.decorView?.mapView()?.getMapAsync { found = it }
            shadowOf(Looper.getMainLooper()).idle()
            return found
        }
        until { map = latest(); map?.style != null }
        assertEquals(DARK_MAP_STYLE, map!!.style!!.uri)
        // A stable area starting at x = 100 becomes a left camera padding of 100, the first
        // element of MapLibre's padding array.
        surface.onStableAreaChanged(Rect(100, 0, 800, 480))
        until { map!!.cameraPosition.padding?.first() == 100.0 }
        val start = map!!.cameraPosition
        surface.onScroll(80f, 0f)
        assertNotEquals(start.target, map!!.cameraPosition.target)
        // A scale factor of 2 raises the zoom by one level, since zoom grows with log2 of the
        // scale.
        surface.onScale(400f, 240f, 2f)
        assertEquals(start.zoom + 1, map!!.cameraPosition.zoom, 1e-6)
        // In the map action strip, index 1 zooms in by one level and index 2 zooms out by one
        // level, as the next asserts show.
        val mapActions = (raw() as MapWithContentTemplate).mapController!!.mapActionStrip!!.actions
        mapActions[1].onClickDelegate!!.sendClick(done)
        assertEquals(start.zoom + 2, map!!.cameraPosition.zoom, 1e-6)
        mapActions[2].onClickDelegate!!.sendClick(done)
        assertEquals(start.zoom + 1, map!!.cameraPosition.zoom, 1e-6)
        // A navigation link with coordinates and a label, delivered while the session runs,
        // replaces the screen with a preview.
        session.session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=46.0490,14.5086(Ljubljana+Castle)")))
        assertEquals(CarPage.PREVIEW, (screens.top as CarMapsScreen).page)
        until { hasAction("Start") }
        assertEquals("Ljubljana Castle", rows().single().title.toString())
        // Lets the preview's camera work finish before the recentre action is pressed.
        settle()
        (raw() as MapWithContentTemplate).mapController!!.mapActionStrip!!.actions[3].onClickDelegate!!.sendClick(done)
        // Action 3 centres the camera on the fix at zoom 15.
        assertEquals(here.latitude, map!!.cameraPosition.target!!.latitude, 1e-6)
        assertEquals(15.0, map!!.cameraPosition.zoom, 1e-6)
        // A geo link with a text query and no coordinates opens search with that query's results.
        session.session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Bled")))
        assertEquals(CarPage.SEARCH, (screens.top as CarMapsScreen).page)
        until { "Bled" in titles() }
        // Destroying the surface stops the map drawing.
        surface.onSurfaceDestroyed(SurfaceContainer(null, 0, 0, 0))
        assertTrue(!surface.running)
    }
}
