/*
 * Holds the Compose state behind a maps screen and persists most user choices in one private
 * preferences file, reading them at construction and writing them back from the matching setter
 * methods. Search, route and location work shares the `generation` counter. `cancel()` bumps it,
 * and each launched request or location prompt keeps its token so late results from an older
 * request are dropped. Point-of-interest lookups follow the same pattern with a separate counter,
 * plus a clock-based rate limit and a saved copy of the last batch that `init` restores. Guidance,
 * routing-transfer and offline-transfer progress arrive from shared flows collected in `init`, and
 * offline packs are loaded, imported and removed on IO coroutines.
 */
package io.github.quatetix.maps

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException

/**
 * Preference keys for the last point-of-interest batch and the endpoint it came from. Both are
 * written together in `requestInterests` and removed together, so `init` only restores a batch
 * whose provider matches the current one.
 */
private const val SAVED_INTEREST_CACHE_KEY = "interest-cache"
private const val SAVED_INTEREST_PROVIDER_KEY = "interest-cache-provider"

/** Holds map, search, routing, offline and point-of-interest state for the Maps screen. */
class MapsModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every setting lives in this one file. Edits use `apply()`, so the Compose state changes at
     * once and the disk write follows asynchronously.
     */
    private val prefs = app.getSharedPreferences("maps", Context.MODE_PRIVATE)

    var satellite by mutableStateOf(prefs.getBoolean("satellite", false))
        private set

    var mapAppearance by mutableStateOf(MapAppearance.saved(prefs.getString("map-appearance", null)))
        private set

    /**
     * Place search client used by both `search()` and `findStop()`.
     */
    internal val network = MapsNetwork()

    internal val offlineStore = OfflineStore(app)

    /** User-selected route-planning fallback. Connectivity also routes offline automatically. */
    var offlineRouting by mutableStateOf(prefs.getBoolean("offline-routing", false))
        private set

    /**
     * Starts from the shared progress value and is then kept current by the collector launched in
     * `init`.
     */
    var routingTransfer by mutableStateOf(RoutingTransfers.progress.value)
        internal set

    /**
     * True when the user forces offline routing or online maps are off. For example,
     * `offlineRouting` false with `online` false still gives true, so route requests use local
     * routing data.
     */
    val usesOfflineRouting: Boolean
        get() = offlineRouting || !online

    var cameras by mutableStateOf(prefs.getBoolean("layer-cameras", false))
        private set

    var pois by mutableStateOf(prefs.getBoolean("layer-pois", false))
        private set

    /**
     * Stored names that no longer match an `InterestKind` are dropped rather than failing.
     * `CAMERA` is removed because cameras have their own `cameras` toggle and are added back in
     * `enabledInterests`.
     */
    var poiKinds by mutableStateOf(
        prefs.getStringSet("layer-kinds", InterestKind.defaultPois.map { it.name }.toSet())!!
            .mapNotNull { name -> runCatching { InterestKind.valueOf(name) }.getOrNull() }
            .filter { it != InterestKind.CAMERA }
            .toSet()
    )
        private set

    var interestProvider by mutableStateOf(
        prefs.getString("interest-provider", INTEREST_PROVIDER)!!
    )
        private set

    /**
     * Last point-of-interest result, either restored from preferences in `init` or replaced by a
     * successful lookup. It is kept when a later lookup fails.
     */
    var interestBatch by mutableStateOf<InterestBatch?>(null)
        private set
    var interestBusy by mutableStateOf(false)
        private set
    var interestMessage by mutableStateOf<String?>(null)
        private set
    var selectedInterest by mutableStateOf<MapInterest?>(null)
        private set

    /**
     * The lookup in flight, started by `requestInterests`.
     */
    private var interestJob: Job? = null
    /**
     * The once-a-second loop started by `interestsVisible(true)`.
     */
    private var interestPoll: Job? = null
    /**
     * Bumped by `cancelInterests`. A lookup captures it at launch and discards its result if the
     * value has changed by the time it finishes.
     */
    private var interestGeneration = 0
    /** Earliest clock time at which another point-of-interest lookup may start. */
    private var nextInterestAttempt = 0L
    /**
     * True while the map is visible. Automatic refreshes do nothing otherwise.
     */
    private var interestForeground = false
    /**
     * True while `init` decodes the saved batch. It blocks automatic refreshes so a network result
     * and the restored cache do not overwrite each other.
     */
    private var interestCacheLoading = false
    /**
     * Elapsed realtime is monotonic, so changing the wall clock does not shorten or stretch the
     * rate limit.
     */
    internal var interestClock: () -> Long = { SystemClock.elapsedRealtime() }
    /**
     * Takes the area, the wanted kinds and the provider endpoint, and returns one batch. It is
     * replaceable like the clock above.
     */
    internal var interestLookup: suspend (MapBounds, Set<InterestKind>, String) -> InterestBatch =
        InterestLookup(InterestNetwork())::invoke

    var packs by mutableStateOf<List<OfflinePack>>(emptyList())
        private set

    var offlinePack by mutableStateOf<OfflinePack?>(null)
        private set

    var importing by mutableStateOf(false)
        private set

    /** Follow device movement during guidance. */
    var followGuidance by mutableStateOf(true)
    /** Bearing-up navigation is the default, but map users can switch back to north-up. */
    var headingUp by mutableStateOf(prefs.getBoolean("heading-up", true))
        private set

    var autoZoom by mutableStateOf(prefs.getBoolean("auto-zoom", true))
        private set

    /** Navigation zoom, kept between 17 and 19. */
    var navigationZoom by mutableStateOf(
        (prefs.getFloat("navigation-zoom", 17.8f).takeIf(Float::isFinite) ?: 17.8f)
            .toDouble().coerceIn(17.0, 19.0)
    )
        private set

    /** Incremented when the already-open navigation view should immediately follow again. */
    var recenterGeneration by mutableStateOf(0)
        private set

    var stops by mutableStateOf<List<Place>>(emptyList())
        internal set

    /** Mirrors the shared guidance session state. */
    var guidance by mutableStateOf(GuidanceSession.state.value)
        internal set

    var transfer by mutableStateOf(OfflineTransfers.progress.value)
        internal set

    /**
     * The catalog is read once, on first access, and then kept for the model's lifetime.
     */
    val regions: List<OfflineRegion> by lazy { offlineStore.catalog() }

    var downloadWifi by mutableStateOf(prefs.getBoolean("download-wifi", true))
        private set

    /**
     * Online maps start disabled until the user turns them on. `search`, `findStop` and
     * point-of-interest loading all check this flag.
     */
    var online by mutableStateOf(prefs.getBoolean("online", false))
        private set

    var providers by mutableStateOf(readProviders())
        private set

    var historyEnabled by mutableStateOf(prefs.getBoolean("history-enabled", true))
        private set

    /**
     * Raw query history, appended by `record` only while history is enabled.
     */
    var history by mutableStateOf(historyFrom(prefs.getString("history", "[]")!!))
        private set

    /** Recent successful search selections remain separate from exact raw-query history. */
    var recent by mutableStateOf(savedFrom(prefs.getString("recent", "[]")!!).take(20))
        private set

    var preferences by mutableStateOf(
        RoutePreferences(
            prefs.getBoolean("avoid-tolls", false),
            prefs.getBoolean("avoid-highways", false),
            prefs.getBoolean("avoid-ferries", false),
        )
    )
        private set

    var voice by mutableStateOf(prefs.getBoolean("voice", true))
        private set

    /** Empty means the device locale. */
    var language by mutableStateOf(prefs.getString("language", "")!!)
        private set

    /**
     * `checked()` runs before anything changes, so a rejected value leaves state and preferences
     * untouched. The route and results are then dropped because they came from the previous
     * providers.
     */
    fun providers(value: Providers) {
        value.checked()
        cancel()
        providers = value
        prefs.edit()
            .putString("style", value.style)
            .putString("search", value.search)
            .putString("routing", value.routing)
            .putString("routing-kind", value.kind.name)
            .apply()
        invalidateRoute()
        results = emptyList()
    }

    /**
     * Turning history off also erases both the stored query history and the recent selections.
     */
    fun historyEnabled(value: Boolean) {
        historyEnabled = value
        prefs.edit().putBoolean("history-enabled", value).apply()
        if (!value) clearHistory()
    }

    fun clearHistory() {
        history = emptyList()
        recent = emptyList()
        prefs.edit().remove("history").remove("recent").apply()
    }

    /**
     * Stores the whole history as one JSON array string after each recorded query.
     */
    private fun record(query: String) {
        if (!historyEnabled) return
        history = rememberSearch(history, query)
        prefs.edit().putString("history", JSONArray(history).toString()).apply()
    }

    /**
     * Cancels a route calculation in flight so it cannot land with the old avoid flags.
     */
    fun preferences(value: RoutePreferences) {
        cancel()
        preferences = value
        invalidateRoute()
        prefs.edit()
            .putBoolean("avoid-tolls", value.avoidTolls)
            .putBoolean("avoid-highways", value.avoidHighways)
            .putBoolean("avoid-ferries", value.avoidFerries)
            .apply()
    }

    /**
     * During active guidance the running session is told first, so spoken prompts change
     * immediately.
     */
    fun voice(value: Boolean) {
        if (guidance.active) GuidanceSession.voice(getApplication(), value)
        voice = value
        prefs.edit().putBoolean("voice", value).apply()
    }

    /**
     * Only the device-locale marker and these five tags are accepted. Anything else throws before
     * state or preferences change.
     */
    fun language(value: String) {
        require(value in listOf("", "en-US", "sl-SI", "de-DE", "it-IT", "hr-HR"))
        language = value
        prefs.edit().putString("language", value).apply()
    }

    /**
     * A blank setting uses the device locale's tag. On a device set to German, "" becomes "de-DE"
     * before `navigationLanguage` is applied.
     */
    val routeLanguage get() = navigationLanguage(language.ifBlank { Locale.getDefault().toLanguageTag() })

    /** Saved map camera centre. */
    var center by mutableStateOf(readCenter())
        private set

    /**
     * Publicly writable area of the visible map. It stays null until set, and point-of-interest
     * lookups need it.
     */
    var viewport by mutableStateOf<MapBounds?>(null)
    /**
     * A saved zoom is clamped to 1–18, the same range `camera()` enforces.
     */
    var zoom by mutableStateOf(prefs.getFloat("zoom", 12f).toDouble().coerceIn(1.0, 18.0))
        private set

    var saved by mutableStateOf(savedFrom(prefs.getString("saved", "[]")!!))
        private set

    var query by mutableStateOf("")
    var results by mutableStateOf<List<Place>>(emptyList())
        private set
    var selected by mutableStateOf<Place?>(null)
        internal set
    var start by mutableStateOf<Place?>(null)
        private set
    /** Current location remains dynamic until the traveler deliberately picks an origin place. */
    var usingCurrentStart by mutableStateOf(true)
        private set
    var travel by mutableStateOf(Travel.CAR)
        private set
    var route by mutableStateOf<Route?>(null)
        internal set
    /** Route choices from the last calculation; the selected route is one of these when non-empty. */
    var alternatives by mutableStateOf<List<Route>>(emptyList())
        internal set
    var busy by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)

    /** When set, the next selected place replaces this endpoint. */
    var editingEndpoint by mutableStateOf<RouteEndpoint?>(null)
        private set

    /** Endpoint filled by the next place chosen on the map. */
    var mapEndpoint by mutableStateOf<RouteEndpoint?>(null)
        private set

    var locating by mutableStateOf(false)
        private set

    /** Last located device position. */
    var locationPoint by mutableStateOf<Point?>(null)
        internal set

    var locationFocusGeneration by mutableStateOf(0)
        private set

    /**
     * Token source for requests and location prompts. `cancel()` increments it, so every earlier
     * token stops matching.
     */
    internal var generation = 0
    private var job: Job? = null
    /**
     * Remembers whether the pending location prompt should produce a route or just move the
     * camera.
     */
    private var locationForRoute = true

    /**
     * The saved batch is restored only when it was fetched from the current provider. After
     * decoding, three things are checked again: no lookup filled `interestBatch`, the provider did
     * not change, and the stored string is still the same one. Any of these can change while
     * decoding runs off the main thread. The `finally` clears the loading flag on every exit path.
     */
    init {
        val cachedProvider = prefs.getString(SAVED_INTEREST_PROVIDER_KEY, null)
        val cached = prefs.getString(SAVED_INTEREST_CACHE_KEY, null)
        if (cachedProvider == interestProvider && cached != null) {
            interestCacheLoading = true
            viewModelScope.launch {
                try {
                    val cachedBatch = withContext(Dispatchers.Default) { decodeInterestBatch(cached) }
                    if (
                        interestBatch == null &&
                        interestProvider == cachedProvider &&
                        prefs.getString(SAVED_INTEREST_CACHE_KEY, null) == cached
                    ) {
                        interestBatch = cachedBatch
                    }
                } finally {
                    interestCacheLoading = false
                }
            }
        }
        // Offline pack loading and the three shared-flow subscriptions start with the model and
        // end when `viewModelScope` is cancelled.
        reloadPacks()
        viewModelScope.launch { GuidanceSession.state.collect(GuidanceCollector(this@MapsModel)) }
        viewModelScope.launch { RoutingTransfers.progress.collect(RoutingTransferCollector(this@MapsModel)) }
        viewModelScope.launch { OfflineTransfers.progress.collect(TransferCollector(this@MapsModel)) }
    }

    fun satellite(value: Boolean) {
        satellite = value
        prefs.edit().putBoolean("satellite", value).apply()
    }

    fun mapAppearance(value: MapAppearance) {
        mapAppearance = value
        prefs.edit().putString("map-appearance", value.name).apply()
    }

    /**
     * Ignored during active guidance, so the running trip keeps its routing source.
     */
    fun offlineRouting(value: Boolean) {
        if (guidance.active) return
        cancel()
        offlineRouting = value
        invalidateRoute()
        prefs.edit().putBoolean("offline-routing", value).apply()
    }

    /**
     * Changing a layer changes the wanted kinds, so any lookup in flight is cancelled first.
     */
    fun cameras(value: Boolean) { cancelInterests(); cameras = value; prefs.edit().putBoolean("layer-cameras", value).apply() }

    fun pois(value: Boolean) { cancelInterests(); pois = value; prefs.edit().putBoolean("layer-pois", value).apply() }

    /**
     * `CAMERA` is never stored in `poiKinds`. It is controlled only by `cameras()`.
     */
    fun poiKind(kind: InterestKind, value: Boolean) {
        if (kind == InterestKind.CAMERA) return
        cancelInterests()
        poiKinds = if (value) poiKinds + kind else poiKinds - kind
        prefs.edit().putStringSet("layer-kinds", poiKinds.map { it.name }.toSet()).apply()
    }

    /**
     * Combines the two toggles. With `pois` off and `cameras` on, for example, the result is just
     * `{CAMERA}`.
     */
    val enabledInterests: Set<InterestKind>
        get() = (if (pois) poiKinds else emptySet()) + if (cameras) setOf(InterestKind.CAMERA) else emptySet()

    /**
     * Filters the cached batch, so turning a kind off hides its entries immediately without a new
     * lookup.
     */
    val visibleInterests: List<MapInterest>
        get() = interestBatch?.entries.orEmpty().filter { it.kind in enabledInterests }

    /**
     * The counter is bumped before cancelling. A lookup that finishes anyway then fails its
     * generation check and leaves state alone.
     */
    private fun cancelInterests() {
        interestGeneration++
        interestJob?.cancel()
        interestBusy = false
        selectedInterest = null
        interestMessage = null
    }

    /**
     * The trimmed value is passed through `httpsEndpoint` before anything changes. The in-memory
     * and saved batches are dropped because they belong to the previous provider.
     */
    fun interestProvider(value: String) {
        val endpoint = httpsEndpoint(value.trim())
        cancelInterests(); interestProvider = endpoint; interestBatch = null
        prefs.edit()
            .putString("interest-provider", endpoint)
            .remove(SAVED_INTEREST_CACHE_KEY)
            .remove(SAVED_INTEREST_PROVIDER_KEY)
            .apply()
    }

    fun clearInterests() {
        cancelInterests(); interestBatch = null
        prefs.edit().remove(SAVED_INTEREST_CACHE_KEY).remove(SAVED_INTEREST_PROVIDER_KEY).apply()
    }

    /**
     * A null id, an unknown id or an entry of a hidden kind all clear the selection.
     */
    fun selectInterest(id: String?) { selectedInterest = visibleInterests.find { it.id == id } }

    /** Polls once a second while the map is visible. */
    fun interestsVisible(value: Boolean) {
        if (interestForeground == value) return
        interestForeground = value
        interestPoll?.cancel()
        if (!value) {
            cancelInterests()
            return
        }
        interestPoll = viewModelScope.launch {
            while (isActive) {
                refreshInterestsAutomatically()
                delay(1_000)
            }
        }
    }

    /**
     * During guidance the navigation zoom decides whether the area is close enough for a lookup.
     */
    private val interestZoom: Double
        get() = if (guidance.active) navigationZoom else zoom

    /**
     * Does nothing unless the map is visible, online maps are on, some kind is enabled, no lookup
     * or cache restore is running and the rate limit has passed. A cached batch that is still
     * reusable for the area also stops it. Reuse is checked with wall-clock milliseconds, while
     * the rate limit uses `interestClock`. When the last batch was truncated, exactly the lookup
     * area is requested. Otherwise the area from `interestPrefetchArea` is requested.
     */
    internal fun refreshInterestsAutomatically() {
        if (
            !interestForeground ||
            !online ||
            enabledInterests.isEmpty() ||
            interestBusy ||
            interestCacheLoading ||
            interestClock() < nextInterestAttempt
        ) return
        val visibleArea = viewport ?: return
        val bounds = interestLookupArea(visibleArea, interestZoom) ?: return
        interestBatch?.takeIf {
            it.reusable(bounds, enabledInterests, System.currentTimeMillis())
        }?.let { return }
        val current = interestBatch
        requestInterests(
            if (current != null && current.truncated) bounds else interestPrefetchArea(bounds),
            enabledInterests,
        )
    }

    /**
     * The first matching branch wins. When offline, for example, the offline notice hides any
     * stored `interestMessage`. A viewport that fails `checkInterestArea` produces the centre-only
     * notice.
     */
    val interestStatus: String?
        get() = when {
            enabledInterests.isEmpty() || interestBusy -> null
            !online -> "Offline · Saved map details"
            viewport == null -> null
            interestZoom < 12.0 -> "Zoom in for POIs and cameras"
            interestMessage != null -> interestMessage
            viewport?.let { visibleArea -> runCatching { checkInterestArea(visibleArea) }.isFailure } == true ->
                "Showing details near the map centre · Zoom in for more"
            interestBatch == null -> null
            else -> null
        }

    /** Manual fallback checks a viewport-sized area once without creating a background loop. */
    fun loadInterests() {
        if (interestBusy) return
        val bounds = viewport?.let { view -> interestLookupArea(view, interestZoom) }
        val filters = enabledInterests
        if (bounds == null) {
            interestMessage = "Zoom in to city or street level, then check this area."
            return
        }
        runCatching { interestQuery(bounds, filters) }
            .onFailure { exception -> interestMessage = exception.message; return }
        interestBatch?.takeIf {
            it.reusable(bounds, filters, System.currentTimeMillis())
        }?.let {
            interestMessage = "Showing saved details for this area (updated within 24 hours)."
            return
        }
        if (!online) {
            interestMessage = "Enable online maps to load this area. Previously loaded details remain available offline."
            return
        }
        val now = interestClock()
        if (now < nextInterestAttempt) {
            // Rounds the remaining wait up to whole seconds. With 1 ms left, (1 + 999) / 1000
            // gives 1. With exactly 30 000 ms left, it gives 30.
            val seconds = ((nextInterestAttempt - interestClock() + 999) / 1_000).coerceAtLeast(1)
            interestMessage = "Next area check in $seconds seconds. Saved details are kept."
            return
        }
        val current = interestBatch
        val requestArea = if (current != null && current.truncated) {
            bounds
        } else {
            interestPrefetchArea(bounds)
        }
        requestInterests(requestArea, filters)
    }

    /**
     * The selected interest is saved across `cancelInterests` so it survives the refresh. The
     * generation and endpoint are captured before launch. The rate limit starts before the network
     * call, so repeated ticks cannot stack requests.
     */
    private fun requestInterests(
        bounds: MapBounds,
        filters: Set<InterestKind>,
    ) {
        val retainedSelection = selectedInterest
        cancelInterests()
        selectedInterest = retainedSelection
        val requestGeneration = interestGeneration
        val endpoint = interestProvider
        interestBusy = true
        nextInterestAttempt = interestClock() + 30_000
        interestJob = viewModelScope.launch {
            try {
                val batch = interestLookup(bounds, filters, endpoint)
                // Cancellation and generation are checked after each suspension point. Both the
                // lookup and the encoding can outlast a newer request.
                ensureActive()
                if (requestGeneration != interestGeneration) return@launch
                val encodedBatch = withContext(Dispatchers.Default) { encodeInterests(batch) }
                // A batch too large to save throws here. The general catch below turns that into
                // the shown message, cut to 240 characters.
                require(encodedBatch.toByteArray(Charsets.UTF_8).size <= INTEREST_CACHE_BYTES) {
                    "Map details are too large to save. Zoom in and try again."
                }
                ensureActive()
                if (requestGeneration != interestGeneration) return@launch
                interestBatch = batch
                // The saved copy records its endpoint so `init` can match it against the provider
                // later.
                prefs.edit()
                    .putString(SAVED_INTEREST_CACHE_KEY, encodedBatch)
                    .putString(SAVED_INTEREST_PROVIDER_KEY, endpoint)
                    .apply()
                // Keeps the selection only if the same id is still present with an enabled kind.
                selectedInterest = selectedInterest?.let { selected ->
                    batch.entries.find { it.id == selected.id && it.kind in enabledInterests }
                }
                interestMessage = when {
                    batch.truncated -> "Showing the first 600 places. Zoom in to see a smaller area."
                    batch.entries.isEmpty() -> "No mapped places found for these categories in this area."
                    else -> "${batch.entries.size} map details loaded."
                }
            } catch (exception: CancellationException) {
                // Rethrown so cancellation is not reported as a failed lookup and does not trigger
                // the backoff.
                throw exception
            } catch (exception: Exception) {
                if (requestGeneration == interestGeneration) {
                    // A failure delays the next attempt by two minutes instead of 30 seconds.
                    nextInterestAttempt = interestClock() + 120_000
                    interestMessage = when (exception) {
                        is IOException ->
                            "Cannot reach map details. Previous details are kept; retry when connected."
                        is JSONException ->
                            "Cannot read map details. Previous details are kept; try again later."
                        else -> exception.message?.take(240)
                            ?: "Cannot load this area. Previous details are kept."
                    }
                }
            } finally {
                // An older request must not clear the busy flag owned by a newer one.
                if (requestGeneration == interestGeneration) interestBusy = false
            }
        }
    }

    /**
     * Each navigation view setting calls `recenter()` so the open guidance view applies it right
     * away.
     */
    fun headingUp(value: Boolean) {
        headingUp = value
        prefs.edit().putBoolean("heading-up", value).apply()
        recenter()
    }

    fun autoZoom(value: Boolean) {
        autoZoom = value
        prefs.edit().putBoolean("auto-zoom", value).apply()
        recenter()
    }

    fun navigationZoom(value: Double) {
        navigationZoom = value.coerceIn(17.0, 19.0)
        prefs.edit().putFloat("navigation-zoom", navigationZoom.toFloat()).apply()
        recenter()
    }

    fun recenter() {
        followGuidance = true
        recenterGeneration++
    }

    fun stopGuidance() = GuidanceSession.stop(getApplication())

    /**
     * Guidance needs a route carrying `navigationJson` and a destination. Offline routes always
     * use "en-US" for instructions, while online routes use `routeLanguage`.
     */
    fun startGuidance() {
        val currentRoute = route
        val destination = selected
        if (currentRoute == null || currentRoute.navigationJson == null || destination == null) {
            message = "Calculate a navigable route first. Use a Valhalla provider for turn-by-turn guidance."
            return
        }
        cancel()
        message = null
        followGuidance = true
        runCatching {
            GuidanceSession.begin(
                getApplication(),
                GuidanceRequest(
                    currentRoute,
                    destination,
                    providers,
                    travel,
                    preferences,
                    if (currentRoute.offline) "en-US" else routeLanguage,
                    voice,
                    stops = stops,
                ),
            )
        }.onFailure {
            message = "Cannot start navigation. Keep Maps in front and check precise location permission."
        }
    }

    /**
     * Coordinate queries work offline. Any other query while offline throws before it is recorded
     * or sent.
     */
    suspend fun findStop(text: String): List<Place> {
        require(online || coordinateQuery(text) != null) { "Enable online maps to search for a stop." }
        record(text)
        return network.search(text, providers)
    }

    /** Accepts up to eight distinct stops, none of them at the destination. */
    fun applyStops(values: List<Place>, expectedStops: List<Place>? = null): Boolean {
        if (
            guidance.active &&
            expectedStops != null &&
            stops != expectedStops
        ) {
            message = "The trip progressed while editing. Reopen Stops to review the remaining places."
            return false
        }
        if (
            values.size > MaxIntermediatePoints ||
            values.map(Place::point).distinct().size != values.size ||
            values.any { it.point == selected?.point }
        ) {
            message = "Choose up to eight different stops before the destination."
            return false
        }
        if (guidance.active) {
            val position = guidance.position
            if (
                !online ||
                guidance.waiting ||
                position == null ||
                guidance.rerouting
            ) {
                message = "Wait for a precise location and an online connection before changing this trip."
                return false
            }
            return runCatching {
                GuidanceSession.changeStops(
                    getApplication(),
                    values,
                )
                true
            }.getOrElse {
                message = "Could not change the trip. Keep Maps in front and try again."; false
            }
        }
        cancel()
        stops = values.toList()
        invalidateRoute()
        message = null
        return true
    }

    /**
     * Packs are read on the IO dispatcher. The saved pack id is then matched again, so a pack that
     * no longer exists leaves `offlinePack` null.
     */
    fun reloadPacks() {
        viewModelScope.launch {
            packs = withContext(Dispatchers.IO) { loadOfflinePacks(this@MapsModel) }
            val savedId = prefs.getString("offline-pack", null)
            offlinePack = packs.firstOrNull { it.id == savedId }
        }
    }

    /**
     * Choosing a pack moves the camera to its centre at zoom 10. Null only clears the choice.
     */
    fun usePack(value: OfflinePack?) {
        offlinePack = value
        prefs.edit().putString("offline-pack", value?.id).apply()
        if (value != null) camera(value.bounds.center, 10.0)
    }

    fun downloadWifi(value: Boolean) {
        downloadWifi = value
        prefs.edit().putBoolean("download-wifi", value).apply()
    }

    /**
     * The download itself runs in a foreground service, given the region id, the expected size and
     * the validator.
     */
    fun download(region: OfflineRegion, info: PackageInfo) {
        getApplication<Application>().startForegroundService(
            Intent(getApplication(), OfflineDownloadService::class.java)
                .putExtra("region", region.id)
                .putExtra("expected-size", info.bytes)
                .putExtra("validator", info.validator)
        )
    }

    fun pauseDownload() {
        getApplication<Application>().stopService(
            Intent(getApplication(), OfflineDownloadService::class.java)
        )
    }

    /**
     * The removed pack is deselected first. The list reloads only after a successful removal.
     */
    fun removePack(pack: OfflinePack) {
        if (offlinePack?.id == pack.id) usePack(null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { removeOfflinePack(this@MapsModel, pack) }
            }.onSuccess {
                reloadPacks()
            }.onFailure {
                message = "Could not remove this map; retained files are unchanged."
            }
        }
    }

    /**
     * The `importing` flag refuses a second import while one runs. `staged` lets `importMapFile`
     * record its temporary file, so the `finally` can delete it on success, failure or
     * cancellation. `NonCancellable` makes that cleanup run even in a cancelled coroutine.
     */
    fun importMap(uri: Uri) {
        if (importing) return
        importing = true
        viewModelScope.launch {
            val staged = Ref.ObjectRef<File?>()
            try {
                withContext(Dispatchers.IO) { importMapFile(this@MapsModel, staged, uri) }
                reloadPacks()
                message = "Offline map imported. Choose it under Downloaded maps."
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                message = exception.message ?: "Unable to import this map; existing maps stay intact."
            } finally {
                withContext(NonCancellable + Dispatchers.IO) { deleteTemporaryImport(staged) }
                importing = false
            }
        }
    }

    /**
     * A missing routing host, or the one specific stored host, is replaced by the default host
     * with `VALHALLA`. Any other host keeps its stored kind, and an unknown kind name falls back
     * to `OSRM`.
     */
    private fun readProviders(): Providers {
        val storedRouting = prefs.getString("routing", null)
        val defaultRouting = storedRouting == null || storedRouting == "https://routing.openstreetmap.de"
        return Providers(
            style = prefs.getString("style", null) ?: Providers().style,
            search = prefs.getString("search", null) ?: Providers().search,
            routing = if (defaultRouting) Providers().routing else storedRouting,
            kind = if (defaultRouting) {
                RoutingKind.VALHALLA
            } else {
                runCatching {
                    RoutingKind.valueOf(prefs.getString("routing-kind", RoutingKind.OSRM.name)!!)
                }.getOrDefault(RoutingKind.OSRM)
            },
        )
    }

    /**
     * Going offline stops guidance first, then drops the route and results. Going online keeps
     * whatever is shown.
     */
    fun online(enabled: Boolean) {
        if (!enabled && guidance.active) stopGuidance()
        cancelInterests()
        cancel()
        online = enabled
        prefs.edit().putBoolean("online", enabled).apply()
        if (!enabled) {
            invalidateRoute()
            results = emptyList()
        }
    }

    /**
     * The query and providers are captured before launch, so later edits do not change the running
     * search.
     */
    fun search() {
        if (!online && coordinateQuery(query) == null) {
            message = "Enable online maps in Settings to search places."
            return
        }
        val value = query
        val configured = providers
        record(value)
        request {
            results = network.search(value, configured)
            if (results.isEmpty()) message = "No places found. Try a nearby town or street."
        }
    }

    /**
     * `cancel()` runs first, so the captured token is the freshly incremented generation.
     * `runRequest` receives that token along with the action.
     */
    private fun request(action: suspend () -> Unit) {
        cancel()
        val token = generation
        message = null
        busy = true
        job = viewModelScope.launch { runRequest(this@MapsModel, token, action) }
    }

    fun editEndpoint(endpoint: RouteEndpoint) {
        if (guidance.active) return
        cancel()
        editingEndpoint = endpoint; mapEndpoint = null
        query = ""; results = emptyList(); message = null
    }

    fun closeEndpoint() {
        cancel()
        editingEndpoint = null; query = ""; results = emptyList(); message = null
    }

    /**
     * Moves the endpoint being edited into `mapEndpoint`, so the next place picked on the map
     * fills it.
     */
    fun chooseEndpointOnMap() {
        val endpoint = editingEndpoint ?: return
        closeEndpoint(); mapEndpoint = endpoint
    }

    fun cancelMapEndpoint() { mapEndpoint = null; message = null }

    /**
     * By default the endpoint is the one being edited, then the one awaiting a map pick, then the
     * destination. After `chooseEndpointOnMap` for START, for example, the next tap sets the
     * start. Recent entries are de-duplicated by point, capped at 20 and saved only while history
     * is enabled.
     */
    fun select(place: Place, endpoint: RouteEndpoint = editingEndpoint ?: mapEndpoint ?: RouteEndpoint.DESTINATION) {
        if (guidance.active) {
            message = "Use Stops to change the active trip."
            return
        }
        cancel()
        invalidateRoute(); results = emptyList(); message = null
        query = ""; editingEndpoint = null; mapEndpoint = null
        if (endpoint == RouteEndpoint.START) {
            start = place; usingCurrentStart = false
        } else {
            selected = place
        }
        if (historyEnabled) {
            recent = (listOf(place) + recent.filterNot { it.point == place.point }).take(20)
            val data = JSONArray()
            recent.forEach { data.put(placeJson(it)) }
            prefs.edit().putString("recent", data.toString()).apply()
        }
        camera(place.point)
    }

    fun useCurrentStart() {
        if (guidance.active) return
        cancel()
        start = null; usingCurrentStart = true; invalidateRoute()
        editingEndpoint = null; mapEndpoint = null; query = ""; results = emptyList(); message = null
    }

    /** Reverses complete endpoints while preserving the selected mode and preferences. */
    fun swapEndpoints() {
        val origin = start
        val destination = selected
        if (guidance.active || origin == null || destination == null) return
        cancel()
        start = destination
        selected = origin
        usingCurrentStart = false
        stops = stops.reversed()
        invalidateRoute()
        message = null
    }

    /**
     * `select` with START leaves `selected` unchanged, so the clear afterwards leaves no
     * destination.
     */
    fun useAsStart() {
        selected?.let { select(it, RouteEndpoint.START); selected = null }
    }

    fun travel(value: Travel) {
        cancel()
        travel = value
        invalidateRoute()
    }

    fun clear() {
        cancel()
        invalidateRoute()
        stops = emptyList()
        start = null; usingCurrentStart = true; selected = null; results = emptyList()
        editingEndpoint = null; mapEndpoint = null
        query = ""; message = null
    }

    /**
     * All inputs are captured before launch so later changes cannot mix into this calculation.
     */
    fun directions() {
        val origin = start
        val destination = selected
        if (origin == null || destination == null) {
            message = "Choose a start and destination first."
            return
        }
        if (origin.point == destination.point) {
            message = "Choose different start and destination places."
            return
        }
        val mode = travel
        val routeProviders = providers
        val savedPreferences = preferences
        val routeLanguage = routeLanguage
        val viaPoints = stops.map(Place::point)
        val offlineRoute = usesOfflineRouting
        request {
            fetchDirections(
                this@MapsModel, offlineRoute, origin, viaPoints, destination, mode,
                savedPreferences, routeProviders, routeLanguage,
            )
        }
    }

    /** Sets a generation before its permission prompt can return into a later request. */
    fun beginLocationRequest(forRoute: Boolean = true): Int? {
        if (guidance.active) return null
        if (forRoute && selected == null) {
            message = "Choose a destination first."
            return null
        }
        if (
            forRoute &&
            usesOfflineRouting &&
            RoutingFiles(getApplication()).list().isEmpty()
        ) {
            message = if (offlineRouting) {
                "Download routing data under Offline maps, or turn off Use offline routing and enable online maps."
            } else {
                "Enable online maps or download routing data under Offline maps to calculate a route."
            }
            return null
        }
        cancel()
        locationForRoute = forRoute
        locating = true
        message = "Finding your location…"
        return generation
    }

    /**
     * False once another request or `cancel()` has advanced the generation, or once this prompt
     * has finished.
     */
    fun isLocationRequest(token: Int) = generation == token && locating

    fun locationFailed(token: Int, text: String) {
        if (isLocationRequest(token)) {
            locating = false
            message = text
        }
    }

    /**
     * For a route, the point becomes the start and `directions()` runs at once. Otherwise the
     * camera zooms to at least 14: zoom 12 becomes 14, while 16 stays 16.
     */
    fun location(point: Point, token: Int) {
        if (!isLocationRequest(token)) return
        locating = false
        locationPoint = point
        if (locationForRoute) {
            start = Place("Your location", "Current location for this route", point)
            usingCurrentStart = true
            invalidateRoute()
            camera(point)
            directions()
        } else {
            camera(point, zoom.coerceAtLeast(14.0))
            locationFocusGeneration++
            message = "Showing your requested location."
        }
    }

    /**
     * Places are matched by point. A new one is put first, and the list is cut to
     * `MaxSavedPlacesStored`.
     */
    fun toggleSaved() {
        val place = selected ?: return
        saved = if (saved.any { it.point == place.point }) {
            saved.filterNot { it.point == place.point }
        } else {
            (listOf(place) + saved).take(MaxSavedPlacesStored)
        }
        val data = JSONArray()
        saved.forEach { data.put(placeJson(it)) }
        prefs.edit().putString("saved", data.toString()).apply()
    }

    fun clearSaved() {
        saved = emptyList()
        prefs.edit().remove("saved").apply()
    }

    private fun invalidateRoute() {
        route = null
        alternatives = emptyList()
    }

    /**
     * An empty list throws. Otherwise the first choice becomes the shown route.
     */
    internal fun showRoutes(choices: List<Route>) {
        require(choices.isNotEmpty())
        alternatives = choices; route = choices.first()
    }

    /** Switches only among already-computed alternatives, preserving stops and guidance data. */
    fun selectRoute(index: Int) { alternatives.getOrNull(index)?.let { route = it } }

    /**
     * Bumping the generation invalidates the tokens of every running request and location prompt.
     */
    internal fun cancel() { generation++; job?.cancel(); busy = false; locating = false }

    /**
     * Coordinates are stored as strings. A missing or unparsable value falls back to the same
     * default point.
     */
    private fun readCenter(): Point =
        runCatching {
            Point(
                prefs.getString("lat", "46.0569")!!.toDouble(),
                prefs.getString("lon", "14.5058")!!.toDouble(),
            )
        }.getOrDefault(Point(46.0569, 14.5058))

    /**
     * Zoom is clamped to 1–18 before it is stored with the centre.
     */
    fun camera(point: Point, zoomValue: Double = zoom) {
        center = point
        zoom = zoomValue.coerceIn(1.0, 18.0)
        prefs.edit()
            .putString("lat", point.latitude.toString())
            .putString("lon", point.longitude.toString())
            .putFloat("zoom", zoom.toFloat())
            .apply()
    }

}
