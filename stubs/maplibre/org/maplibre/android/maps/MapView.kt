// Stand-in for MapLibre's org.maplibre.android.maps MapView, MapLibreMapOptions and OnMapReadyCallback:
// a FrameLayout that draws nothing, keeps its lifecycle state, hands out its map on the main Looper,
// turns taps, long presses and drags into map events, and reports style load failures.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.*
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

class MapView(context: Context, options: MapLibreMapOptions? = null) : FrameLayout(context) {
    val options: MapLibreMapOptions = options ?: MapLibreMapOptions()
    private val main = Handler(Looper.getMainLooper())
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val map = MapLibreMap(this)

    /** new, created, started, resumed, paused, stopped or destroyed. */
    var state = "new"
        private set
    val isDestroyed get() = state == "destroyed"

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent) = map.click(PointF(e.x, e.y), false)
        override fun onLongPress(e: MotionEvent) { map.click(PointF(e.x, e.y), true) }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) =
            true.also { map.scroll(-distanceX, -distanceY, MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) }
    })

    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    fun onCreate(savedInstanceState: Bundle?) {
        state = "created"
        savedInstanceState?.getDoubleArray(CAMERA)?.let {
            map.cameraPosition = CameraPosition(LatLng(it[0], it[1]), it[2], it[3], it[4], null)
        }
    }

    fun onSaveInstanceState(outState: Bundle) = with(map.cameraPosition) {
        outState.putDoubleArray(CAMERA, doubleArrayOf(target!!.latitude, target.longitude, zoom, tilt, bearing))
    }

    fun onStart() { state = "started" }
    fun onResume() { state = "resumed" }
    fun onPause() { state = "paused" }
    fun onStop() { state = "stopped" }

    /** Drops what the map keeps in memory: here, the tiles it has asked for. */
    fun onLowMemory() = map.forgetTiles()

    fun onDestroy() {
        state = "destroyed"
        main.removeCallbacksAndMessages(null)
    }

    fun getMapAsync(callback: OnMapReadyCallback) = later { callback.onMapReady(map) }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }

    internal fun failed(message: String) = failListeners.toList().forEach { it.onDidFailLoadingMap(message) }

    /** Runs on the main Looper, unless the view has been destroyed by then. */
    internal fun later(block: () -> Unit) { main.post { if (!isDestroyed) block() } }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    private companion object {
        const val CAMERA = "maplibre_camera"
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMapOptions {
    /** Whether the map would draw into a TextureView instead of a SurfaceView. */
    var textureMode = false
        private set

    fun textureMode(textureMode: Boolean) = apply { this.textureMode = textureMode }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createFromAttributes(context: Context, attrs: AttributeSet? = null) = MapLibreMapOptions()
    }
}
