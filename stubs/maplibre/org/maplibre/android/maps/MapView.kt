// Stand-in for MapLibre's org.maplibre.android.maps MapView, MapLibreMapOptions and
// OnMapReadyCallback: a FrameLayout that draws nothing, hands out its map on the main Looper until
// it is destroyed, turns taps, long presses and drags into map events, and reports style load
// failures.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.*
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * MapLibre's MapView throws if MapLibre.getInstance has not been called first; this stub has no
 * such check.
 */
class MapView(context: Context, options: MapLibreMapOptions? = null) : FrameLayout(context) {
    private val main = Handler(Looper.getMainLooper())
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val map = MapLibreMap(this)

    /** Set by onDestroy: the view runs no more callbacks. */
    var isDestroyed = false
        private set

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent) = map.click(PointF(e.x, e.y), false)
        override fun onLongPress(e: MotionEvent) { map.click(PointF(e.x, e.y), true) }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) =
            true.also { map.scroll(-distanceX, -distanceY, MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) }
    })

    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    // Nothing is drawn, so the lifecycle before onDestroy changes nothing, and there is no cache
    // that low memory would drop.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}

    fun onDestroy() {
        isDestroyed = true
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
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMapOptions {
    /**
     * Whether the map would draw into a TextureView instead of a SurfaceView: nothing is drawn
     * here.
     */
    fun textureMode(textureMode: Boolean) = this

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createFromAttributes(context: Context, attrs: AttributeSet? = null) = MapLibreMapOptions()
    }
}
