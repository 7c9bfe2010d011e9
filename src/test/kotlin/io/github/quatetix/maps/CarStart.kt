package io.github.quatetix.maps

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.Item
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
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/**
 * Car start: plays the Android Auto host (androidx.car.app:app-testing) for AuroraCarAppService and prints what
 * the car shows. `mvn -B test -Dtest=CarStart [-Dlink='geo:0,0?q=46.3683,14.1146(Bled)']`
 */
@RunWith(RobolectricTestRunner::class)
class CarStart {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun start() {
        // The phone: online maps, precise location allowed, a fix in Ljubljana from Robolectric's LocationManager.
        app.getSharedPreferences("maps", Context.MODE_PRIVATE).edit().putBoolean("online", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 46.0511; longitude = 14.5051; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        val link = System.getProperty("link")?.takeIf(String::isNotBlank)
        val car = TestCarContext.createCarContext(app)
        val session = Robolectric.buildService(AuroraCarAppService::class.java).create().get().onCreateSession()
        SessionController(session, car, Intent(Intent.ACTION_VIEW).setData(link?.let(Uri::parse))).moveToState(Lifecycle.State.RESUMED)
        // The car's screen: a display added to Robolectric's DisplayManager gives the surface's size and density.
        val display = app.getSystemService(DisplayManager::class.java).getDisplay(ShadowDisplayManager.addDisplay("w800dp-h480dp-mdpi"))
        val metrics = DisplayMetrics().also(display::getRealMetrics)
        val surface = car.getCarService(TestAppManager::class.java).surfaceCallback as CarMapSurface
        surface.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), metrics.widthPixels, metrics.heightPixels, metrics.densityDpi))
        surface.onStableAreaChanged(Rect(0, 0, metrics.widthPixels, metrics.heightPixels))
        val screens = car.getCarService(TestScreenManager::class.java)
        fun template(): Template {
            shadowOf(Looper.getMainLooper()).idle()
            screens.top.let { if (!it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) ScreenController(it).moveToState(Lifecycle.State.RESUMED) }
            screens.top.invalidate()
            return car.getCarService(TestAppManager::class.java).templatesReturned.last().second
        }
        // Searches, location, routing and the map's style finish first (at most 20 s).
        var map: MapLibreMap? = null
        fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }
        val end = System.currentTimeMillis() + 20_000
        while ((loading(template()) || map?.style == null) && System.currentTimeMillis() < end) {
            if (map == null) ShadowDialog.getLatestDialog()?.window?.decorView?.mapView()?.getMapAsync { map = it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Car start: link ${link ?: "(none)"}, screen ${(screens.top as CarMapsScreen).page}")
        describe(template()).filterNot { it.endsWith(": ") }.forEach { println("  $it") }
        println("  surface ${metrics.widthPixels}x${metrics.heightPixels} at ${metrics.densityDpi} dpi from display ${display.displayId}: " +
            "map ${if (surface.running) "shown on a virtual display" else "not shown"}, visible area ${surface.area?.toShortString()}")
        map?.let { println("  map style ${it.style?.uri}, camera ${it.cameraPosition.target} zoom ${"%.1f".format(it.cameraPosition.zoom)}") }
    }

    private fun loading(t: Template): Boolean = when (t) {
        is MapWithContentTemplate -> loading(t.contentTemplate)
        is SearchTemplate -> t.isLoading
        is PaneTemplate -> t.pane.isLoading
        else -> false
    }

    private fun describe(t: Template): List<String> = when (t) {
        is MapWithContentTemplate -> describe(t.contentTemplate) + "map actions: ${names(t.mapController?.mapActionStrip?.actions)}"
        is ListTemplate -> listOf("list \"${t.title}\"") + rows(t.singleList?.items) + "actions: ${names(t.actionStrip?.actions)}"
        is SearchTemplate -> listOf("search \"${t.initialSearchText}\" (${t.searchHint})") +
            rows(t.itemList?.items).ifEmpty { listOf("no items: ${t.itemList?.noItemsMessage ?: "loading"}") }
        is PaneTemplate -> listOf("pane \"${t.title}\"") + rows(t.pane.rows) + "actions: ${names(t.pane.actions)}"
        is MessageTemplate -> listOf("message \"${t.title}\": ${t.message}")
        is NavigationTemplate -> listOf("navigation step: ${(t.navigationInfo as? RoutingInfo)?.currentStep?.cue}",
            "actions: ${names(t.actionStrip?.actions)}", "map actions: ${names(t.mapActionStrip?.actions)}")
        else -> listOf(t.toString())
    }

    private fun rows(items: List<Item>?) = items.orEmpty().map { it as Row }
        .map { row -> "row: ${(listOf(row.title) + row.texts).joinToString(" | ")}" }

    private fun names(actions: List<Action>?) = actions.orEmpty().joinToString(", ") { action ->
        action.title?.toString() ?: action.icon?.icon?.let { app.resources.getResourceEntryName(it.resId) }
            ?: if (action.type == Action.TYPE_PAN) "pan" else "app icon"
    }
}
