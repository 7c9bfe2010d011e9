/*
 * Renders a map onto an Android Auto car surface by creating a virtual display over the host's
 * surface and showing a Presentation whose Compose content draws the map. Surface callbacks drive
 * setup and teardown: onSurfaceAvailable builds the display and presentation, while
 * onSurfaceDestroyed and close undo them through release. Area callbacks store a clipped rectangle
 * in Compose state, which the presentation reads to inset the map and place the attribution label.
 * Gesture and button calls turn off followGuidance on the shared model and move the MapLibre map
 * that the canvas hands back once ready. The started flag is forwarded to the presentation,
 * switching its lifecycle between RESUMED and CREATED.
 */
package io.github.quatetix.maps

import android.app.Presentation
import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Bundle
import android.view.Display
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlin.math.log2
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class CarMapSurface(
    private val context: Context,
    private val model: MapsModel,
) : SurfaceCallback, AutoCloseable {
    /**
     * Set only after a surface passes validation; updateArea clips to its size and the attribution
     * label falls back to its height.
     */
    private var container: SurfaceContainer? = null
    private var display: VirtualDisplay? = null
    private var presentation: MapPresentation? = null
    /**
     * Null until the current presentation's canvas reports its map and again after release, so
     * gestures before that do nothing.
     */
    private var map: MapLibreMap? = null

    /**
     * True only between a successful setup and the next release; a rejected or failing surface
     * leaves it false.
     */
    internal var running = false
        private set

    /**
     * Compose state, so the presentation recomposes when it changes; null means no area is known
     * and the whole surface is used.
     */
    internal var area: Rect? by mutableStateOf(null)
        private set

    /**
     * A value set before any presentation exists still applies, because onSurfaceAvailable passes
     * it to active right after show.
     */
    internal var started = true
        set(value) {
            field = value
            presentation?.active(value)
        }

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        // Tears down any previous display first, so a new surface never leaves an older virtual
        // display or presentation behind.
        release()
        val surface = surfaceContainer.surface
        // Reject surfaces with implausible dimensions, density or total pixel count.
        val valid = surfaceContainer.width in 1..8192 &&
            surfaceContainer.height in 1..8192 &&
            surfaceContainer.dpi in 1..1280 &&
            surface?.isValid == true &&
            surfaceContainer.width.toLong() * surfaceContainer.height <= 16L * 1024L * 1024L
        // Each side may reach 8192, but the pixel limit is tighter: 4096×4096 is exactly
        // 16,777,216 pixels and passes, while 8192×2049 exceeds it. On rejection every field stays
        // cleared by the earlier release.
        if (!valid) return
        // Stored before creating the display so a failure's release clears it again.
        container = surfaceContainer
        try {
            display = context.getSystemService(DisplayManager::class.java)
                .createVirtualDisplay(
                    "Aurora Maps car",
                    surfaceContainer.width,
                    surfaceContainer.height,
                    surfaceContainer.dpi,
                    surfaceContainer.surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                )
            // error throws IllegalStateException, a RuntimeException, so a missing Display takes
            // the same catch path as a failed creation.
            val target = display?.display ?: error("Car display unavailable")
            presentation = MapPresentation(context, target).also {
                it.show()
                it.active(started)
            }
            running = true
        } catch (_: RuntimeException) {
            // Undoes any partial setup and reports through the model's message instead of letting
            // the exception escape.
            release()
            model.message =
                "Car map display is unavailable. Reconnect Android Auto; phone navigation is kept."
        }
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) = release()

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        // The visible area serves only as a first value; once any area is set, later visible
        // changes are ignored, while stable areas always overwrite. Release resets area to null,
        // so a new surface accepts a visible area again.
        if (area == null) updateArea(visibleArea)
    }

    override fun onStableAreaChanged(stableArea: Rect) = updateArea(stableArea)

    private fun updateArea(value: Rect) {
        val current = container ?: return
        // Copied because intersect mutates its receiver. Example: on an 800×480 surface, (700, 0,
        // 1000, 480) becomes (700, 0, 800, 480); a rectangle wholly outside fails intersect and
        // the old area stays.
        val next = Rect(value)
        if (next.intersect(0, 0, current.width, current.height) && !next.isEmpty) area = next
    }

    override fun onScroll(distanceX: Float, distanceY: Float) {
        // Every manual camera move here clears followGuidance before touching the map.
        model.followGuidance = false
        map?.scrollBy(-distanceX, -distanceY)
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        // NaN, infinite, zero or negative factors have no usable log2, so the event is ignored.
        if (!scaleFactor.isFinite() || scaleFactor <= 0f) return
        model.followGuidance = false
        // Converts scale to zoom levels: a factor of 2 gives +1 and 0.5 gives -1; a factor of 8
        // gives 3, capped to 2.
        map?.moveCamera(CameraUpdateFactory.zoomBy(log2(scaleFactor.toDouble()).coerceIn(-2.0, 2.0)))
    }

    fun zoom(delta: Double) {
        model.followGuidance = false
        // Animated, unlike the immediate moveCamera used for each pinch event.
        map?.animateCamera(CameraUpdateFactory.zoomBy(delta))
    }

    fun recenter() {
        // The camera is moved here only when guidance is inactive and a location is known, to that
        // point at zoom 15.
        model.recenter()
        if (!model.guidance.active) {
            model.locationPoint?.let {
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 15.0))
            }
        }
    }

    private fun release() {
        // The map is dropped first, then the presentation is dismissed before the virtual display
        // it shows on is released.
        map = null
        presentation?.dismiss()
        presentation = null
        display?.release()
        display = null
        container = null
        area = null
        running = false
    }

    override fun close() = release()

    /**
     * Acts as its own lifecycle and saved-state owner, which ComposeView looks up in the view tree
     * to compose outside an activity.
     */
    private inner class MapPresentation(context: Context, display: Display) :
        Presentation(context, display),
        LifecycleOwner,
        SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        private var compose: ComposeView? = null
        override val lifecycle: Lifecycle = registry
        override val savedStateRegistry: SavedStateRegistry = saved.savedStateRegistry

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Attaching needs the lifecycle still INITIALIZED, so these calls come before the
            // state is set to CREATED.
            saved.performAttach()
            saved.performRestore(null)
            registry.currentState = Lifecycle.State.CREATED
            val view = ComposeView(context).apply {
                setViewTreeLifecycleOwner(this@MapPresentation)
                setViewTreeSavedStateRegistryOwner(this@MapPresentation)
                setContent {
                    val visible = area
                    val density = LocalDensity.current
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(0xff101c2c)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Without online maps or an offline pack there is no source to draw, so a
                        // hint is shown instead.
                        if (model.online || model.offlinePack != null) {
                            MapCanvas(
                                model = model,
                                modifier = Modifier.fillMaxSize(),
                                darkTheme = true,
                                mapArea = visible,
                                // Ignore maps created by a presentation that has since been replaced.
                                onMapReady = { if (presentation === this@MapPresentation) map = it },
                            )
                        } else {
                            Text(
                                "Choose offline maps or enable online maps on your phone.",
                                modifier = Modifier.padding(32.dp),
                                color = Color.White,
                            )
                        }
                        // The label follows the area's bottom-left corner in dp. Example: bottom
                        // 400 px at density 2 is 200.dp, putting the label's top at 178.dp; with
                        // no area the surface height is used, and with no surface 0, clamped to
                        // 0.dp.
                        val left = with(density) { (visible?.left ?: 0).toDp() }
                        val bottom = with(density) { (visible?.bottom ?: (container?.height ?: 0)).toDp() }
                        // Satellite attribution applies only online with no offline pack; an
                        // offline pack always takes precedence.
                        Text(
                            if (model.satellite && model.online && model.offlinePack == null)
                                "© OpenStreetMap · EOX / Copernicus 2025"
                            else if (model.offlinePack != null)
                                "© OpenStreetMap contributors · Geofabrik"
                            else
                                "© OpenStreetMap contributors · OpenFreeMap",
                            modifier = Modifier
                                .offset(x = left + 8.dp, y = (bottom - 22.dp).coerceAtLeast(0.dp))
                                .background(Color(0xbb101c2c))
                                .padding(horizontal = 4.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
            setContentView(view)
            compose = view
        }

        fun active(value: Boolean) {
            // DESTROYED is final, so calls after dismiss are ignored.
            if (registry.currentState == Lifecycle.State.DESTROYED) return
            registry.currentState = if (value) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
        }

        override fun dismiss() {
            // The lifecycle ends and the composition is disposed while the window still exists,
            // before super removes it.
            registry.currentState = Lifecycle.State.DESTROYED
            compose?.disposeComposition()
            compose = null
            super.dismiss()
        }
    }
}
