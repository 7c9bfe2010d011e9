// Stand-in for MapLibre's org.maplibre.android.maps MapLibreMap, UiSettings and Projection: camera
// and listeners, Web Mercator projection, style loading (JSON, or a URL through the HTTP module),
// queryRenderedFeatures over the layers' GeoJSON sources.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import android.view.Gravity
import kotlin.math.*
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.*
import org.maplibre.android.geometry.*
import org.maplibre.android.http.HttpRequest
import org.maplibre.android.style.expressions.Filters
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings(view.resources.displayMetrics.density)
    val projection = Projection(this)
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, DoubleArray(4))
    private val moveStarted = mutableListOf<OnCameraMoveStartedListener>()
    private val idle = mutableListOf<OnCameraIdleListener>()
    private val clicks = mutableListOf<OnMapClickListener>()
    private val longClicks = mutableListOf<OnMapLongClickListener>()
    private var idlePending = false
    private var styleGeneration = 0
    private var styleRequest: HttpRequest? = null

    /** The loaded style; null until the latest setStyle has loaded. */
    var style: Style? = null
        private set

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdateFactory.newCameraPosition(value))

    fun moveCamera(update: CameraUpdate) = move(update.getCameraPosition(this), OnCameraMoveStartedListener.REASON_API_ANIMATION)

    // Nothing is drawn, so eased and animated moves land at once.
    fun easeCamera(update: CameraUpdate) = moveCamera(update)
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** Moves the map content by x and y pixels, so the camera moves the other way. */
    fun scrollBy(x: Float, y: Float) = scroll(x, y, OnCameraMoveStartedListener.REASON_API_ANIMATION)

    internal fun scroll(x: Float, y: Float, reason: Int) {
        val (cx, cy) = screenCenter()
        move(CameraPosition.Builder(camera).target(projection.fromScreenLocation(PointF((cx - x).toFloat(), (cy - y).toFloat()))).build(), reason)
    }

    private fun move(next: CameraPosition, reason: Int) {
        moveStarted.toList().forEach { it.onCameraMoveStarted(reason) }
        val target = next.target ?: camera.target!!
        camera = CameraPosition(
            LatLng(target.latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE), (target.longitude + 540) % 360 - 180),
            if (next.zoom < 0) camera.zoom else next.zoom.coerceIn(0.0, MAX_ZOOM),
            if (next.tilt < 0) camera.tilt else next.tilt.coerceIn(0.0, 60.0),
            if (next.bearing < 0) camera.bearing else next.bearing % 360,
            next.padding?.copyOf() ?: camera.padding,
        )
        if (idlePending) return
        idlePending = true
        view.later {
            idlePending = false
            idle.toList().forEach { it.onCameraIdle() }
        }
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStarted += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idle += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clicks += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClicks += listener }

    internal fun click(point: PointF, long: Boolean): Boolean {
        val position = projection.fromScreenLocation(point)
        return if (long) longClicks.toList().any { it.onMapLongClick(position) }
        else clicks.toList().any { it.onMapClick(position) }
    }

    /**
     * Loads the JSON, or the URL through the HTTP module; calls back on the main Looper for the latest
     * call only. Failures go to the view's OnDidFailLoadingMapListeners.
     */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val generation = ++styleGeneration
        style = null
        styleRequest?.cancelRequest()
        styleRequest = null
        fun load(json: String) = view.later {
            if (generation != styleGeneration) return@later
            val loaded = try { Style(builder.uri.orEmpty(), json) } catch (e: Exception) {
                return@later view.failed("Failed to parse style: $e")
            }
            style = loaded
            callback.onStyleLoaded(loaded)
        }
        builder.json?.let(::load) ?: builder.uri?.let { uri ->
            styleRequest = MapLibre.fetch(uri) { code, body, error ->
                if (code in 200..299 && body != null) load(String(body))
                else view.later { if (generation == styleGeneration) view.failed(error ?: "Failed to load style: HTTP $code") }
            }
        }
    }

    /**
     * Features of the named (or all) visible layers' GeoJSON sources that pass the layer filter and
     * have a point or line within the box, top layer first.
     */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        // Only visibility is checked here, not a layer's minzoom or maxzoom. So this stub returns
        // features of layers that MapLibre, which returns only what it renders, would not draw at
        // the current zoom.
        return style.layers.asReversed().filter {
            (layerIds.isEmpty() || it.id in layerIds) && it.visibility.value != "none"
        }.flatMap { layer ->
            val root = JSONObject(style.getSourceAs<GeoJsonSource>(layer.sourceId)?.geoJson ?: return@flatMap emptyList())
            val all = root.optJSONArray("features")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: listOf(root)
            all.filter { feature ->
                layer.filter?.let { Filters.passes(it.toString(), feature.optJSONObject("properties") ?: JSONObject()) } != false &&
                    hit(feature.optJSONObject("geometry")?.opt("coordinates"), box)
            }.map { Feature.fromJson(it.toString()) }
        }
    }

    private fun hit(coordinates: Any?, box: RectF): Boolean {
        if (coordinates !is JSONArray || coordinates.length() == 0) return false
        if (coordinates.opt(0) is Number) return screen(coordinates).let { box.contains(it.x, it.y) }
        // Polygons come through here as lists of rings and are tested only against their vertices
        // and edges. A box wholly inside a polygon misses it, whereas MapLibre returns a fill
        // feature whose area covers the box.
        if (coordinates.optJSONArray(0)?.opt(0) !is Number) return (0 until coordinates.length()).any { hit(coordinates.opt(it), box) }
        val line = List(coordinates.length()) { screen(coordinates.getJSONArray(it)) }
        return line.any { box.contains(it.x, it.y) } || line.zipWithNext().any { (a, b) ->
            // Distance from the box centre to the segment, against half the box's shorter side.
            val dx = b.x - a.x
            val dy = b.y - a.y
            val t = if (dx == 0f && dy == 0f) 0f else (((box.centerX() - a.x) * dx + (box.centerY() - a.y) * dy) / (dx * dx + dy * dy)).coerceIn(0f, 1f)
            // Line width and circle radius play no part: a segment hits only within half the box's
            // shorter side, and a point only inside the box. MapLibre hit-tests features as drawn,
            // with their width or radius.
            hypot(a.x + t * dx - box.centerX(), a.y + t * dy - box.centerY()) <= min(box.width(), box.height()) / 2
        }
    }

    private fun screen(position: JSONArray) =
        projection.toScreenLocation(LatLng(position.getDouble(1).coerceIn(-90.0, 90.0), position.getDouble(0)))

    internal fun viewSize() = view.width to view.height

    /** 512-pixel tiles at the screen density. */
    internal fun tileSize() = 512.0 * view.resources.displayMetrics.density

    /** Where the camera target sits on screen: the centre of the view less the camera padding. */
    internal fun screenCenter(): Pair<Double, Double> {
        val p = camera.padding ?: DoubleArray(4)
        return (view.width + p[0] - p[2]) / 2 to (view.height + p[1] - p[3]) / 2
    }

    internal fun scale() = tileSize() * 2.0.pow(camera.zoom)

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    companion object {
        const val MAX_ZOOM = 25.5
    }
}

/**
 * Screen pixels from and to coordinates for the map's camera (target, zoom, bearing, padding; tilt
 * is not drawn).
 */
class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(location: LatLng): PointF {
        val camera = map.cameraPosition
        val scale = map.scale()
        val dx = (mercX(location.longitude) - mercX(camera.target!!.longitude)) * scale
        val dy = (mercY(location.latitude) - mercY(camera.target.latitude)) * scale
        val angle = Math.toRadians(camera.bearing)
        val (cx, cy) = map.screenCenter()
        return PointF((cx + dx * cos(angle) + dy * sin(angle)).toFloat(), (cy - dx * sin(angle) + dy * cos(angle)).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val camera = map.cameraPosition
        val scale = map.scale()
        val (cx, cy) = map.screenCenter()
        val sx = point.x - cx
        val sy = point.y - cy
        val angle = Math.toRadians(camera.bearing)
        val x = mercX(camera.target!!.longitude) + (sx * cos(angle) - sy * sin(angle)) / scale
        val y = mercY(camera.target.latitude) + (sx * sin(angle) + sy * cos(angle)) / scale
        return LatLng(latOf(y.coerceIn(0.0, 1.0)), lonOf(x))
    }

    val visibleRegion: VisibleRegion
        get() {
            val (width, height) = map.viewSize()
            val corners = listOf(PointF(0f, 0f), PointF(width.toFloat(), 0f), PointF(0f, height.toFloat()),
                PointF(width.toFloat(), height.toFloat())).map(::fromScreenLocation)
            return VisibleRegion(LatLngBounds(corners.maxOf { it.latitude }, corners.maxOf { it.longitude },
                corners.minOf { it.latitude }, corners.minOf { it.longitude }))
        }
}

/**
 * The compass, logo and attribution settings: nothing is drawn, the attribution placement is kept.
 */
class UiSettings internal constructor(density: Float) {
    private val attributionMargins = intArrayOf((92 * density).toInt(), 0, 0, (4 * density).toInt())
    var compassGravity = Gravity.TOP or Gravity.END
    var attributionGravity = Gravity.BOTTOM or Gravity.START
    val attributionMarginLeft get() = attributionMargins[0]
    val attributionMarginTop get() = attributionMargins[1]
    val attributionMarginRight get() = attributionMargins[2]
    val attributionMarginBottom get() = attributionMargins[3]

    fun setCompassEnabled(value: Boolean) {}
    fun setLogoEnabled(value: Boolean) {}
    fun setAttributionEnabled(value: Boolean) {}
    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) {}
    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) { intArrayOf(left, top, right, bottom).copyInto(attributionMargins) }
}
