/*
 * Draws a MapLibre map inside Compose and keeps its camera, overlays and interaction in step with
 * a shared MapsModel. The private helpers turn model data into GeoJSON strings and marker bitmaps.
 * MapCanvas creates a single MapView, forwards lifecycle and memory events to it, and loads a
 * style whenever the style inputs change. After each load it adds its own sources and layers and
 * publishes the result in `style`. Later effects keyed on `style` and on model fields then replace
 * source data, camera padding and UI margins, so none of them runs until a style has loaded.
 */
package io.github.quatetix.maps

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.Gravity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.expressions.Expression.eq
import org.maplibre.android.style.expressions.Expression.get
import org.maplibre.android.style.expressions.Expression.literal
import org.maplibre.android.style.expressions.Expression.neq
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.PropertyFactory.iconOpacity
import org.maplibre.android.style.layers.PropertyFactory.iconRotate
import org.maplibre.android.style.layers.PropertyFactory.iconRotationAlignment
import org.maplibre.android.style.layers.PropertyFactory.iconSize
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.PropertyFactory.textAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textField
import org.maplibre.android.style.layers.PropertyFactory.textFont
import org.maplibre.android.style.layers.PropertyFactory.textIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.textSize
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import kotlin.math.roundToInt

/**
 * Wraps one geometry in a GeoJSON Feature whose properties object starts empty. Callers that need
 * properties replace it with a second put under the same key.
 */
private fun geometryJson(type: String, coordinates: JSONArray): JSONObject =
    JSONObject()
        .put("type", "Feature")
        .put("properties", JSONObject())
        .put("geometry", JSONObject().put("type", type).put("coordinates", coordinates))

/**
 * GeoJSON puts longitude before latitude, so the array is [longitude, latitude], the reverse of
 * the Point and LatLng argument order used elsewhere.
 */
private fun pointCoordinates(point: Point): JSONArray = JSONArray()
    .put(point.longitude)
    .put(point.latitude)

/**
 * Returns a FeatureCollection holding one property-less Point feature per input point. An empty
 * list gives a collection with no features, which the map-clearing calls rely on.
 */
private fun pointsGeoJson(points: List<Point>): String {
    val root = JSONObject().put("type", "FeatureCollection")
    val features = JSONArray()
    points.forEach { point ->
        features.put(geometryJson("Point", pointCoordinates(point)))
    }
    return root.put("features", features).toString()
}

/**
 * Without guidance, or when `animated` is null, the collection is empty and the arrow disappears.
 * The default argument uses the model's own fix, while the motion callback passes the animated
 * point together with a copy of guidance that carries the animated bearing.
 */
private fun positionGeoJson(guidance: GuidanceState, animated: Point? = navigationPosition(guidance)): String {
    val root = JSONObject().put("type", "FeatureCollection")
    val features = JSONArray()
    // The single feature's "heading" property feeds iconRotate on the position arrow layer.
    animated.takeIf { guidance.active }?.let { point ->
        features.put(
            geometryJson("Point", pointCoordinates(point))
                .put("properties", JSONObject().put("heading", guidance.bearing)),
        )
    }
    return root.put("features", features).toString()
}

/**
 * Numbers the stops from 1 in list order, so the first stop is labelled "1". The label is a string
 * because the stop-number layer shows it through textField.
 */
private fun stopGeoJson(stops: List<Place>): String {
    val root = JSONObject().put("type", "FeatureCollection")
    val features = JSONArray()
    stops.forEachIndexed { index, stop ->
        features.put(
            geometryJson("Point", pointCoordinates(stop.point))
                .put("properties", JSONObject().put("number", (index + 1).toString())),
        )
    }
    return root.put("features", features).toString()
}

/**
 * Builds the 96×96 position arrow image with its density set to 320.
 */
private fun userArrowBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply {
        density = 320
    }
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The arrow runs from a tip at (48, 7) to two base corners, joined by a curve pulled up
    // through (48, 64), which notches the tail.
    val arrow = Path().apply {
        moveTo(48f, 7f)
        lineTo(80f, 83f)
        quadTo(48f, 64f, 16f, 83f)
        close()
    }
    // Drawing the white 8 px stroke first and the blue fill second over the same path leaves a
    // white rim 4 px wide outside the fill, since the stroke is centred on the path.
    paint.color = Color.WHITE
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 8f
    paint.strokeJoin = Paint.Join.ROUND
    canvas.drawPath(arrow, paint)
    paint.color = Color.rgb(52, 136, 246)
    paint.style = Paint.Style.FILL
    canvas.drawPath(arrow, paint)
    return bitmap
}

/**
 * A null route gives an empty collection and so clears the route line. Otherwise every route point
 * goes into a single LineString in order.
 */
private fun routeGeoJson(route: Route?): String {
    val root = JSONObject().put("type", "FeatureCollection")
    val features = JSONArray()
    route?.let {
        val coordinates = JSONArray()
        it.points.forEach { point -> coordinates.put(pointCoordinates(point)) }
        features.put(geometryJson("LineString", coordinates))
    }
    return root.put("features", features).toString()
}

/**
 * Reads the visible region and clamps latitudes to at most 85 degrees north or south. Longitudes
 * pass through unchanged. Any exception from the projection becomes null, and the callers then
 * store a null viewport.
 */
private fun MapLibreMap.interestBounds(): MapBounds? = runCatching {
    val bounds = projection.visibleRegion.latLngBounds
    MapBounds(
        bounds.latitudeSouth.coerceAtLeast(-85.0),
        bounds.longitudeWest,
        bounds.latitudeNorth.coerceAtMost(85.0),
        bounds.longitudeEast,
    )
}.getOrNull()

/**
 * The four properties drive the interest layers: "kind" selects between dots and camera icons,
 * "label" is the dot text, "color" fills the dot, and "id" is read back on tap and passed to
 * selectInterest.
 */
internal fun interestsGeoJson(interests: List<MapInterest>): String {
    val root = JSONObject().put("type", "FeatureCollection")
    val features = JSONArray()
    interests.forEach { interest ->
        features.put(
            geometryJson("Point", pointCoordinates(interest.point))
                .put(
                    "properties",
                    JSONObject()
                        .put("id", interest.id)
                        .put("kind", interest.kind.name)
                        .put("label", interest.kind.label)
                        .put("color", interest.kind.color),
                ),
        )
    }
    return root.put("features", features).toString()
}

/**
 * Returns no lines during guidance, so alternatives vanish while navigating. The active route is
 * skipped by reference identity, not by equality, so an equal but separate copy would still be
 * drawn.
 */
private fun alternativesGeoJson(model: MapsModel): String {
    val root = JSONObject().put("type", "FeatureCollection")
    val features = JSONArray()
    if (!model.guidance.active) {
        model.alternatives
            .filterNot { it === model.route }
            .forEach { route ->
                val coordinates = JSONArray()
                route.points.forEach { coordinates.put(pointCoordinates(it)) }
                features.put(geometryJson("LineString", coordinates))
            }
    }
    return root.put("features", features).toString()
}

/**
 * Builds the 96×96 camera icon from layered shapes: a white disc, a coloured disc, a white rounded
 * body with a smaller top tab, then a coloured ring and a white centre.
 */
private fun cameraMarkerBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply {
        density = 320
    }
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    canvas.drawCircle(48f, 48f, 44f, paint)
    paint.color = Color.parseColor("#EE6B75")
    canvas.drawCircle(48f, 48f, 39f, paint)
    paint.color = Color.WHITE
    canvas.drawRoundRect(22f, 30f, 74f, 67f, 8f, 8f, paint)
    canvas.drawRoundRect(31f, 23f, 48f, 34f, 3f, 3f, paint)
    paint.color = Color.parseColor("#EE6B75")
    canvas.drawCircle(50f, 48f, 13f, paint)
    paint.color = Color.WHITE
    canvas.drawCircle(50f, 48f, 8f, paint)
    return bitmap
}

@Suppress("LongParameterList")
@Composable
fun MapCanvas(
    model: MapsModel,
    modifier: Modifier = Modifier,
    styleJson: String? = null,
    textureMode: Boolean = false,
    mapArea: android.graphics.Rect? = null,
    bottomOverlay: Int = 0,
    darkTheme: Boolean = false,
    onMapReady: (MapLibreMap) -> Unit = {},
) {
    val context = LocalContext.current
    // True for satellite mode while online with no offline pack. In that case the map is also
    // forced dark, and a satellite layer is added once the style loads.
    val offlineMissing = model.satellite && model.online && model.offlinePack == null
    val darkMap = mapDarkAppearance(model) || darkTheme || offlineMissing
    // During guidance the guidance route is shown, falling back to the model route if it has none.
    // Outside guidance only the model route is shown.
    val displayPlan = model.takeIf { it.guidance.active }?.let { it.guidance.route ?: it.route } ?: model.route
    // Builds the offline style JSON again only when the pack or the dark flag changes. It is null
    // when no pack exists.
    val offlineJson = remember(model.offlinePack, darkMap) {
        model.offlinePack?.let { pack -> offlineStyle(pack, darkMap) }
    }
    val styleUrl = mapStyleUrl(model.providers.style, darkMap)
    // Keyed by pack id, so switching packs closes the old connection and acquires a new one. The
    // flag passed records whether a pack is present.
    DisposableEffect(model.offlinePack?.id) {
        val connection = offlineMapConnections.acquire(model.offlinePack != null)
        onDispose { connection.close() }
    }
    val appLifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState by appLifecycle.currentStateFlow.collectAsState()
    // Marks interests as visible only while the lifecycle is at least RESUMED. Dispose runs on
    // every key change, so the false sent there is immediately followed by the new state.
    DisposableEffect(model, lifecycleState) {
        model.interestsVisible(lifecycleState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose { model.interestsVisible(false) }
    }
    // One MapView lives for the whole composition. onCreate is called right after construction so
    // that the lifecycle observer below can call onStart and onResume on it.
    val mapView = remember {
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(textureMode)).apply {
            onCreate(null)
        }
    }
    // The navigation callback is remembered once, so it reads the latest mapArea through this
    // holder and never sees a value captured at creation.
    val navigationMapArea = rememberUpdatedState(mapArea)
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var defaultAttribution by remember { mutableStateOf<IntArray?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }
    var framedPlan by remember { mutableStateOf<Route?>(null) }
    var framedMapArea by remember { mutableStateOf<android.graphics.Rect?>(null) }
    // Maps each POI symbol layer id to the filter the style gave it. Each POI update therefore
    // starts from the style's default filter and not from an earlier override.
    val poiFilters = remember { mutableMapOf<String, Expression?>() }
    // Incremented for each style request and on dispose. A setStyle callback compares it with the
    // value it captured and does nothing if a newer request or a teardown has happened since.
    var styleGeneration by remember { mutableIntStateOf(0) }
    val latestModel = rememberUpdatedState(model)
    // Starts at the current generation, so a focus request that already existed when the map first
    // appeared is not replayed.
    val handledLocationFocus = remember { mutableIntStateOf(model.locationFocusGeneration) }

    // While resumed with a map, this loop refreshes the viewport once per second during guidance,
    // because the camera-idle listener skips viewport updates while guiding. Leaving RESUMED
    // restarts the effect, which then returns early.
    LaunchedEffect(map, lifecycleState) {
        val currentMap = map ?: return@LaunchedEffect
        if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // Keep the interest viewport current while guidance moves the camera
        while (isActive) {
            if (latestModel.value.guidance.active) {
                latestModel.value.viewport = currentMap.interestBounds()
            }
            delay(1000)
        }
    }

    // The callback receives each animated pose. It always redraws the position arrow from it, but
    // it moves the camera only while guidance is active, following is on, guidance is not waiting
    // and a map exists.
    val navigationMotion = remember(mapView) {
        NavigationMotion { animated ->
            style?.getSourceAs<GeoJsonSource>("aurora-position")
                ?.setGeoJson(
                    positionGeoJson(
                        latestModel.value.guidance.copy(bearing = animated.bearing),
                        animated.point,
                    ),
                )
            val currentModel = latestModel.value
            val liveMap = map
            if (
                currentModel.guidance.active &&
                currentModel.followGuidance &&
                !currentModel.guidance.waiting &&
                liveMap != null
            ) {
                // Camera padding is ordered left, top, right, bottom. Right and bottom are the
                // gaps between mapArea and the view edges, clamped at 0. For example, a 1080×2000
                // view with mapArea (0, 200, 1080, 1600) gives [0, 200 +
                // navigationTopPadding(1400), 0, 400].
                val currentMapArea = navigationMapArea.value
                // In heading-up mode the camera turns with the animated bearing; otherwise bearing
                // 0 keeps north up. Zoom and tilt come from the pose.
                liveMap.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(LatLng(animated.point.latitude, animated.point.longitude))
                            .zoom(animated.zoom)
                            .bearing(if (currentModel.headingUp) animated.bearing else 0.0)
                            .tilt(animated.tilt)
                            .padding(
                                if (currentMapArea != null) {
                                    doubleArrayOf(
                                        currentMapArea.left.toDouble(),
                                        currentMapArea.top.toDouble() + navigationTopPadding(currentMapArea.height()),
                                        (mapView.width - currentMapArea.right).coerceAtLeast(0).toDouble(),
                                        (mapView.height - currentMapArea.bottom).coerceAtLeast(0).toDouble(),
                                    )
                                } else {
                                    doubleArrayOf(
                                        0.0,
                                        navigationTopPadding(mapView.height),
                                        0.0,
                                        0.0,
                                    )
                                },
                            )
                            .build(),
                    ),
                )
            }
        }
    }
    // Resets the motion when it leaves composition, so no animation keeps driving a map that is
    // gone.
    DisposableEffect(navigationMotion) {
        onDispose { navigationMotion.reset() }
    }

    // Forwards the host lifecycle to the MapView. ON_PAUSE pauses the navigation motion before the
    // MapView pauses, so no camera moves are issued to a paused map.
    DisposableEffect(mapView, appLifecycle) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> {
                    navigationMotion.pause()
                    mapView.onPause()
                }
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        appLifecycle.addObserver(lifecycleObserver)
        // Every onTrimMemory level is handled like onLowMemory. The callbacks are registered on
        // the application context, so they must be unregistered in onDispose or they would keep
        // the MapView reachable.
        val memoryCallbacks = object : ComponentCallbacks2 {
            override fun onLowMemory() {
                mapView.onLowMemory()
            }

            override fun onTrimMemory(level: Int) {
                mapView.onLowMemory()
            }

            override fun onConfigurationChanged(newConfig: Configuration) = Unit
        }
        context.applicationContext.registerComponentCallbacks(memoryCallbacks)
        // A failed map load shows a user-facing message through the model's message field.
        mapView.addOnDidFailLoadingMapListener {
            latestModel.value.message =
                "Map could not load. Check your connection or change the map provider in Settings."
        }
        // Tears down in reverse order and destroys the MapView. Bumping styleGeneration makes any
        // setStyle callback still pending ignore its result.
        onDispose {
            appLifecycle.removeObserver(lifecycleObserver)
            context.applicationContext.unregisterComponentCallbacks(memoryCallbacks)
            mapView.onDestroy()
            styleGeneration++
        }
    }

    AndroidView(
        factory = {
            mapView.apply {
                // Runs once the native map is ready. It publishes the map through `map`, which
                // starts the style effect, and then configures UI settings and listeners.
                getMapAsync { nativeMap ->
                    map = nativeMap
                    onMapReady(nativeMap)
                    // Saves the library's default attribution gravity and margins in the order
                    // gravity, left, top, right, bottom. The attribution effect later restores
                    // them from indexes 0 to 4 when guidance ends.
                    defaultAttribution = intArrayOf(
                        nativeMap.uiSettings.attributionGravity,
                        nativeMap.uiSettings.attributionMarginLeft,
                        nativeMap.uiSettings.attributionMarginTop,
                        nativeMap.uiSettings.attributionMarginRight,
                        nativeMap.uiSettings.attributionMarginBottom,
                    )
                    nativeMap.uiSettings.setLogoEnabled(false)
                    nativeMap.uiSettings.setAttributionEnabled(true)
                    nativeMap.uiSettings.compassGravity = Gravity.BOTTOM or Gravity.END
                    // The bottom margin of 150 is only the initial value; the attribution effect
                    // later sets it to 150 plus bottomOverlay.
                    nativeMap.uiSettings.setCompassMargins(
                        /* left = */ 12,
                        /* top = */ 12,
                        /* right = */ 16,
                        /* bottom = */ 150,
                    )
                    // Only user gestures turn off guidance following. Camera moves made through
                    // moveCamera report a different reason, so the navigation callback's own
                    // updates never switch following off.
                    nativeMap.addOnCameraMoveStartedListener { reason ->
                        if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                            latestModel.value.followGuidance = false
                        }
                    }
                    // Outside guidance, each idle camera writes its target and zoom back to the
                    // model and refreshes the interest viewport. During guidance both are skipped
                    // and the polling loop refreshes the viewport instead.
                    nativeMap.addOnCameraIdleListener {
                        val currentModel = latestModel.value
                        if (!currentModel.guidance.active) {
                            val camera = nativeMap.cameraPosition
                            camera.target?.let {
                                currentModel.camera(
                                    Point(it.latitude, it.longitude),
                                    camera.zoom,
                                )
                            }
                        }
                        if (!currentModel.guidance.active) {
                            currentModel.viewport = nativeMap.interestBounds()
                        }
                    }
                    // Sets the first camera from the model's center and zoom, after onMapReady has
                    // been called.
                    nativeMap.cameraPosition = CameraPosition.Builder()
                        .target(LatLng(model.center.latitude, model.center.longitude))
                        .zoom(model.zoom)
                        .build()
                    // While a map endpoint is being chosen, taps are not consumed and go to other
                    // handlers. Otherwise the map looks for a tapped interest dot or camera icon.
                    nativeMap.addOnMapClickListener { position ->
                        if (latestModel.value.mapEndpoint != null) return@addOnMapClickListener false
                        val screenPoint = nativeMap.projection.toScreenLocation(position)
                        val density = context.resources.displayMetrics.density
                        // The hit box extends 20 dp on each side of the tap. For example, at
                        // density 2.75 that is 55 px, giving a 110 px square around the touch
                        // point.
                        val touchTarget = 20 * density
                        val tappedFeature = nativeMap.queryRenderedFeatures(
                            RectF(
                                screenPoint.x - touchTarget,
                                screenPoint.y - touchTarget,
                                screenPoint.x + touchTarget,
                                screenPoint.y + touchTarget,
                            ),
                            "aurora-interest-dots",
                            "aurora-camera-icons",
                        ).firstOrNull()
                        // Only the first feature found counts, and only if it carries an "id". The
                        // tap is consumed only when an interest is selected.
                        val identifier = tappedFeature?.getStringProperty("id")
                        if (identifier == null) {
                            false
                        } else {
                            latestModel.value.selectInterest(identifier)
                            true
                        }
                    }
                    // Long presses are ignored during guidance. While picking an endpoint, a long
                    // press moves the model camera to the spot and eases the map there; otherwise
                    // it selects a place labelled "Map location". In both cases the press is
                    // consumed.
                    nativeMap.addOnMapLongClickListener { position ->
                        if (latestModel.value.guidance.active) return@addOnMapLongClickListener false
                        val point = Point(position.latitude, position.longitude)
                        if (latestModel.value.mapEndpoint != null) {
                            latestModel.value.camera(point)
                            nativeMap.easeCamera(CameraUpdateFactory.newLatLng(position))
                        } else {
                            latestModel.value.select(Place("Map location", point.coordinate, point))
                        }
                        true
                    }
                }
            }
        },
        modifier = modifier,
    )

    // Reloads the style when the map, URL, custom JSON, offline JSON or satellite fallback
    // changes. `style` is cleared first, so effects keyed on it stop writing to the old style's
    // sources until the new one is ready.
    LaunchedEffect(map, styleUrl, styleJson, offlineJson, offlineMissing) {
        val generation = ++styleGeneration
        style = null
        map?.let { currentMap ->
            val baseStyle = styleJson ?: offlineJson
            val builder = baseStyle?.let { Style.Builder().fromJson(it) }
                ?: Style.Builder().fromUri(styleUrl)
            currentMap.setStyle(
                builder,
            ) { nextStyle ->
                if (generation != styleGeneration) return@setStyle
                // Motion state is reset so the next animated pose starts fresh on the new style.
                navigationMotion.reset()
                // Road widening applies only to styles this code builds, either offline or
                // built-in, never to caller-supplied JSON. The night adjustment applies only to
                // the online built-in style, since offline JSON is already built for dark mode.
                if (styleJson == null && (offlineJson != null || builtInMapStyle(latestModel.value.providers.style))) {
                    nextStyle.widenBuiltInRoads()
                    if (darkMap && offlineJson == null) nextStyle.improveBuiltInNightMap()
                }
                if (offlineMissing && styleJson == null && offlineJson == null) nextStyle.addSatelliteLayer()
                // Records the original filter of each symbol layer drawn from a POI source layer,
                // so that POI kind filtering can be reapplied later from that default.
                poiFilters.clear()
                nextStyle.layers
                    .filterIsInstance<SymbolLayer>()
                    .filter { it.sourceLayer in setOf("poi", "pois", "poi_label") }
                    .forEach { layer -> poiFilters[layer.id] = layer.filter }

                // Custom sources start with the current model data through latestModel, so the
                // first frame is correct before the update effects run.
                nextStyle.addSource(
                    GeoJsonSource(
                        "aurora-interests",
                        interestsGeoJson(latestModel.value.visibleInterests),
                    ),
                )
                // The icon image is added before the camera-icon layer that refers to it by name.
                cameraMarkerBitmap().also { bitmap ->
                    nextStyle.addImage("aurora-camera", bitmap)
                    bitmap.recycle()
                }
                // Layers are stacked in the order they are added. Interest dots and labels go
                // lowest, then camera icons, alternatives, the route, place dots, stops, and
                // finally the position arrow on top.
                nextStyle.addLayer(
                    CircleLayer("aurora-interest-dots", "aurora-interests")
                        .withFilter(neq(get("kind"), literal("CAMERA")))
                        .withProperties(
                            circleColor(get("color")),
                            circleRadius(11f),
                            circleStrokeColor("#FFFFFF"),
                            circleStrokeWidth(2f),
                        ),
                )
                nextStyle.addLayer(
                    SymbolLayer("aurora-interest-labels", "aurora-interests")
                        .withFilter(neq(get("kind"), literal("CAMERA")))
                        .withProperties(
                            textField(get("label")),
                            textFont(arrayOf("Noto Sans Regular")),
                            textSize(14f),
                            textColor("#142031"),
                            textAllowOverlap(true),
                            textIgnorePlacement(true),
                        ),
                )
                nextStyle.addLayer(
                    SymbolLayer("aurora-camera-icons", "aurora-interests")
                        .withFilter(eq(get("kind"), literal("CAMERA")))
                        .withProperties(
                            iconImage("aurora-camera"),
                            iconSize(0.7f),
                            iconAllowOverlap(true),
                            iconIgnorePlacement(true),
                        ),
                )
                nextStyle.addSource(GeoJsonSource("aurora-route", routeGeoJson(displayPlan)))
                nextStyle.addSource(GeoJsonSource("aurora-alternatives", alternativesGeoJson(latestModel.value)))
                // The start point is hidden during guidance; the selected place is always shown
                // when one exists.
                nextStyle.addSource(
                    GeoJsonSource(
                        "aurora-places",
                        pointsGeoJson(
                            listOfNotNull(
                                latestModel.value.start?.point?.takeUnless { latestModel.value.guidance.active },
                                latestModel.value.selected?.point,
                            ),
                        ),
                    ),
                )
                // Alternatives are added before the route layers, so the active route draws over
                // them.
                nextStyle.addLayer(
                    LineLayer("aurora-other-lines", "aurora-alternatives")
                        .withProperties(
                            lineColor(if (darkMap) "#879BB0" else "#B0BDC7"),
                            lineWidth(5f),
                        ),
                )
                // The position source starts from the model's fix. After this, NavigationMotion
                // redraws it on each animated step.
                nextStyle.addSource(GeoJsonSource("aurora-position", positionGeoJson(latestModel.value.guidance)))
                nextStyle.addSource(GeoJsonSource("aurora-requested-location", pointsGeoJson(emptyList())))
                nextStyle.addSource(GeoJsonSource("aurora-stops", stopGeoJson(latestModel.value.stops)))
                userArrowBitmap().also { bitmap ->
                    nextStyle.addImage("aurora-user-arrow", bitmap)
                    bitmap.recycle()
                }
                // In dark mode a wider dark line is added under the route line, so the 6 px route
                // shows a 2 px edge on each side.
                if (darkMap) {
                    nextStyle.addLayer(
                        LineLayer("aurora-route-casing", "aurora-route")
                            .withProperties(lineColor("#101D2B"), lineWidth(10f)),
                    )
                }
                nextStyle.addLayer(
                    LineLayer("aurora-route-line", "aurora-route")
                        .withProperties(lineColor("#3488F6"), lineWidth(6f)),
                )
                nextStyle.addLayer(
                    CircleLayer("aurora-place-dot", "aurora-places")
                        .withProperties(
                            circleColor("#3488F6"),
                            circleRadius(8f),
                            circleStrokeColor("#FFFFFF"),
                            circleStrokeWidth(3f),
                        ),
                )
                nextStyle.addLayer(
                    CircleLayer("aurora-requested-location-dot", "aurora-requested-location")
                        .withProperties(
                            circleColor("#3488F6"),
                            circleRadius(7f),
                            circleStrokeColor("#FFFFFF"),
                            circleStrokeWidth(3f),
                        ),
                )
                nextStyle.addLayer(
                    CircleLayer("aurora-stop-dots", "aurora-stops")
                        .withProperties(
                            circleColor("#E8A64A"),
                            circleRadius(12f),
                            circleStrokeColor("#FFFFFF"),
                            circleStrokeWidth(2f),
                        ),
                )
                nextStyle.addLayer(
                    SymbolLayer("aurora-stop-numbers", "aurora-stops")
                        .withProperties(
                            textField(get("number")),
                            textFont(arrayOf("Noto Sans Regular")),
                            textSize(13f),
                            textColor("#172333"),
                            textAllowOverlap(true),
                            textIgnorePlacement(true),
                        ),
                )
                // The arrow is rotated by the feature's heading and aligned to the map, so it
                // keeps pointing along the road when the map rotates.
                nextStyle.addLayer(
                    SymbolLayer("aurora-position-arrow", "aurora-position")
                        .withProperties(
                            iconImage("aurora-user-arrow"),
                            iconRotate(get("heading")),
                            iconRotationAlignment("map"),
                            iconAllowOverlap(true),
                            iconIgnorePlacement(true),
                        ),
                )
                // Publishing the style starts every effect keyed on it, which then fills sources
                // and settings for the current model.
                style = nextStyle
                // Sends the visible bounds at load time, before any camera idle event has
                // occurred.
                map?.interestBounds()?.let { latestModel.value.viewport = it }
            }
        }
    }

    // Reapplies the POI filtering to every recorded POI layer, starting from that layer's original
    // filter, whenever the style, POI list or selected kinds change.
    LaunchedEffect(style, model.pois, model.poiKinds) {
        poiFilters.forEach { (id, defaultFilter) ->
            style?.getLayerAs<SymbolLayer>(id)?.let { layer ->
                configureNativePoiLayer(layer, defaultFilter, model.poiKinds, model.pois)
            }
        }
    }

    // Replaces the interest features when the batch, cameras or POI settings change. Before a
    // style has loaded, `style` is null and nothing happens.
    LaunchedEffect(style, model.interestBatch, model.cameras, model.pois, model.poiKinds) {
        style?.getSourceAs<GeoJsonSource>("aurora-interests")
            ?.setGeoJson(interestsGeoJson(model.visibleInterests))
    }

    // Refreshes the route, alternatives, places and stops, then frames the displayed plan when it
    // or the framing area has changed.
    LaunchedEffect(style, displayPlan, model.alternatives, model.start, model.selected, model.stops, model.guidance.active, mapArea) {
        style?.getSourceAs<GeoJsonSource>("aurora-route")?.setGeoJson(routeGeoJson(displayPlan))
        style?.getSourceAs<GeoJsonSource>("aurora-alternatives")?.setGeoJson(alternativesGeoJson(model))
        style?.getSourceAs<GeoJsonSource>("aurora-places")?.setGeoJson(
            pointsGeoJson(
                listOfNotNull(
                    model.start?.point?.takeUnless { model.guidance.active },
                    model.selected?.point,
                ),
            ),
        )
        style?.getSourceAs<GeoJsonSource>("aurora-stops")?.setGeoJson(stopGeoJson(model.stops))
        // Clearing the framed plan during guidance means the plan is framed again once guidance
        // ends, even if it is the same object.
        if (model.guidance.active) framedPlan = null
        // Frame route only when the displayed plan (or framing area) changes
        val planChanged = displayPlan != null &&
            (displayPlan !== framedPlan || mapArea != framedMapArea) &&
            style != null && map != null && !model.guidance.active
        if (planChanged && displayPlan != null) {
            val nativeMap = map ?: return@LaunchedEffect
            val plan = displayPlan
            framedPlan = plan
            // Fit the route into the visible map area with a uniform margin
            framedMapArea = mapArea?.let(::Rect)
            val visibleRect = mapArea ?: Rect(0, 0, mapView.width, mapView.height)
            // The margin is a tenth of the shorter visible side, at least 12 px. For example, with
            // a 1080×2200 view and mapArea (0, 300, 1080, 1500), pad = 108, giving insets of 108,
            // 408, 108 and 700 + 108 = 808.
            val pad = (minOf(visibleRect.width(), visibleRect.height()) / 10).coerceAtLeast(12)
            val rightPadding = (mapView.width - visibleRect.right).coerceAtLeast(0)
            val bottomPadding = (mapView.height - visibleRect.bottom).coerceAtLeast(0)
            // Framing needs at least two distinct points for a non-empty bounds box, and a
            // laid-out area; the view can still measure 0×0 when this runs.
            if (
                plan.points.distinct().size > 1 &&
                visibleRect.width() > 0 &&
                visibleRect.height() > 0
            ) {
                // The framed camera uses bearing 0 and tilt 0, with the fit inset by the visible
                // area plus the margin on every side.
                nativeMap.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.Builder().includes(plan.points.map { LatLng(it.latitude, it.longitude) }).build(),
                        0.0,
                        0.0,
                        visibleRect.left + pad,
                        visibleRect.top + pad,
                        rightPadding + pad,
                        bottomPadding + pad,
                    ),
                )
            }
        }
    }

    // Waits for the map and the saved attribution defaults. It raises the compass by
    // bottomOverlay, and during guidance it moves attribution to the bottom-end corner, 72 dp from
    // the right and 12 dp plus the overlay from the bottom.
    LaunchedEffect(map, defaultAttribution, model.guidance.active, bottomOverlay) {
        val currentMap = map ?: return@LaunchedEffect
        val defaults = defaultAttribution ?: return@LaunchedEffect
        currentMap.uiSettings.setCompassMargins(12, 12, 16, 150 + bottomOverlay)
        if (model.guidance.active) {
            val density = context.resources.displayMetrics.density
            currentMap.uiSettings.attributionGravity = Gravity.BOTTOM or Gravity.END
            currentMap.uiSettings.setAttributionMargins(
                0,
                0,
                (72 * density).roundToInt(),
                (12 * density).roundToInt() + bottomOverlay,
            )
        } else {
            // Outside guidance the saved defaults come back, with bottomOverlay added to the
            // bottom margin only.
            currentMap.uiSettings.attributionGravity = defaults[0]
            currentMap.uiSettings.setAttributionMargins(
                defaults[1],
                defaults[2],
                defaults[3],
                defaults[4] + bottomOverlay,
            )
        }
    }

    // Computed on every recomposition and used as an effect key, so each new fix restarts the
    // effect and sends a new pose.
    val currentNavigationFix = navigationPosition(model.guidance)
    LaunchedEffect(
        style,
        lifecycleState,
        currentNavigationFix,
        model.guidance.bearing,
        model.guidance.active,
        model.guidance.waiting,
        model.followGuidance,
        model.headingUp,
        model.autoZoom,
        model.navigationZoom,
        model.recenterGeneration,
        mapArea,
    ) {
        // The arrow is dimmed to 40% while guidance is waiting. The compass is hidden for all of
        // guidance.
        style?.getLayerAs<SymbolLayer>("aurora-position-arrow")
            ?.setProperties(iconOpacity(if (model.guidance.waiting) 0.4f else 1f))
        map?.uiSettings?.setCompassEnabled(!model.guidance.active)
        val visibleForNavigation = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
        val animated = currentNavigationFix
        // A pose is sent only when guidance is active with a fix, not waiting and the screen is
        // resumed. The motion callback still decides separately whether the camera follows.
        if (model.guidance.active && animated != null && !model.guidance.waiting && visibleForNavigation) {
            // Zoom comes from navigationCameraZoom using the chosen zoom, the auto-zoom flag, the
            // distance to the next maneuver, the speed and the maneuver. Tilt is 40 degrees in
            // heading-up mode and 0 otherwise.
            navigationMotion.move(
                NavigationPose(
                    point = animated,
                    bearing = model.guidance.bearing,
                    zoom = navigationCameraZoom(
                        model.navigationZoom,
                        model.autoZoom,
                        model.guidance.nextMeters,
                        model.guidance.speedKmh,
                        model.guidance.maneuver,
                    ),
                    tilt = if (model.headingUp) 40.0 else 0.0,
                ),
            )
        } else {
            // Otherwise motion pauses. Only when guidance has ended is it reset, the arrow cleared
            // and the camera padding returned to the mapArea insets, or to zero when there is no
            // mapArea.
            navigationMotion.pause()
            if (!model.guidance.active) {
                navigationMotion.reset()
                style?.getSourceAs<GeoJsonSource>("aurora-position")?.setGeoJson(pointsGeoJson(emptyList()))
                map?.let { currentMap ->
                    val currentMapArea = mapArea
                    // Starting from the current camera keeps target, zoom, bearing and tilt, so
                    // only the padding changes.
                    currentMap.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder(currentMap.cameraPosition)
                                .padding(
                                    if (currentMapArea != null) {
                                        doubleArrayOf(
                                            currentMapArea.left.toDouble(),
                                            currentMapArea.top.toDouble(),
                                            (mapView.width - currentMapArea.right).coerceAtLeast(0).toDouble(),
                                            (mapView.height - currentMapArea.bottom).coerceAtLeast(0).toDouble(),
                                        )
                                    } else {
                                        doubleArrayOf(0.0, 0.0, 0.0, 0.0)
                                    },
                                )
                                .build(),
                        ),
                    )
                }
            }
        }
    }

    // The requested-location dot shows the model's location point outside guidance and is empty
    // during it.
    LaunchedEffect(style, model.locationPoint, model.guidance.active) {
        val point = model.locationPoint?.takeUnless { model.guidance.active }
        style?.getSourceAs<GeoJsonSource>("aurora-requested-location")
            ?.setGeoJson(pointsGeoJson(listOfNotNull(point)))
    }

    // Follows the model center only while no plan is shown and guidance is off. newLatLng pans
    // without changing zoom.
    LaunchedEffect(map, model.center) {
        if (displayPlan == null && !model.guidance.active) {
            map?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(model.center.latitude, model.center.longitude)))
        }
    }

    // Acts once for each new focus generation. Because the effect is also keyed on style, a
    // request made before the style loaded is still carried out once it does.
    LaunchedEffect(map, style, model.locationFocusGeneration) {
        val point = model.locationPoint
        if (
            map != null &&
            style != null &&
            point != null &&
            model.locationFocusGeneration != handledLocationFocus.intValue &&
            !model.guidance.active
        ) {
            // The generation is recorded before easing, so later restarts of this effect for the
            // same generation do nothing.
            handledLocationFocus.intValue = model.locationFocusGeneration
            map?.easeCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(point.latitude, point.longitude),
                    model.zoom,
                ),
            )
        }
    }
}
