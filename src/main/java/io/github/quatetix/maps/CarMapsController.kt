/*
 * Connects the car host to a shared MapsModel. It wires the map surface and the navigation
 * callbacks, pushes screens for destinations and chosen places, runs a one-shot location lookup
 * with a timeout, and starts or stops guidance. Most actions end in refresh(), which keeps the
 * host's navigation state and trip card matched to model.guidance. refresh() invalidates the top
 * screen only when a snapshot of visible state changes. Once close() sets the closed flag, the
 * public methods return early, and a location result is applied only while its request number and
 * CancellationSignal are still current.
 */
package io.github.quatetix.maps

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.ScreenManager
import androidx.car.app.annotations.ExperimentalCarApi
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat

// Test drives replay the selected route through CarReplayEngine instead of starting normal guidance.
@OptIn(ExperimentalCarApi::class)
class CarMapsController(val context: CarContext, val model: MapsModel) : AutoCloseable {
    val surface = CarMapSurface(context, model)

    private val appManager = context.getCarService(AppManager::class.java)
    private val navigation = context.getCarService(NavigationManager::class.java)
    private val screens = context.getCarService(ScreenManager::class.java)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set when the host enables auto drive and cleared only by stop(); while set, start() replays
     * the route instead of calling model.startGuidance().
     */
    internal var demo = false
        private set
    /**
     * True from stop() until refresh() sees guidance inactive, so a session that is still winding
     * down is not announced again.
     */
    internal var stopping = false
        private set
    private var announced = false
    private var closed = false
    /**
     * Request number of the lookup in flight, kept so cancelLocation() can report it as cancelled.
     */
    private var token: Int? = null
    private var signal: CancellationSignal? = null
    /**
     * Last snapshot built by refresh(); the top screen is invalidated only when a new snapshot
     * differs from it.
     */
    private var lastUi: Any? = null

    init {
        appManager.setSurfaceCallback(surface)
        navigation.setNavigationManagerCallback(object : NavigationManagerCallback {
            override fun onStopNavigation() = stop()
            override fun onAutoDriveEnabled() {
                demo = true
                // If guidance is already running when auto drive turns on, start() runs again and
                // begins the replay session.
                if (model.guidance.active) start()
            }
        })
    }

    fun destination(value: NavigationDestination) {
        if (closed) return
        openDestination(model, value)
        // During active guidance the screen stack is left alone and only refresh() runs; otherwise
        // the stack resets to root and shows a preview when the place is known, or search when it
        // is not.
        if (!model.guidance.active) {
            screens.popToRoot()
            screens.push(CarMapsScreen(this, if (value.place != null) CarPage.PREVIEW else CarPage.SEARCH))
            if (value.place != null) locate()
        }
        refresh()
    }

    fun choose(place: Place) {
        if (closed || model.guidance.active) return
        // Ends any earlier lookup so its result cannot land on the newly selected place.
        cancelLocation()
        model.select(place)
        screens.push(CarMapsScreen(this, CarPage.PREVIEW))
        locate()
    }

    fun locate() {
        if (closed) return
        cancelLocation()
        // A null request means no lookup is started, although any earlier lookup has already been
        // cancelled above.
        val request = model.beginLocationRequest() ?: return
        token = request
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locateWithPermission(request)
        } else {
            context.requestPermissions(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) { _, _ ->
                if (closed || !model.isLocationRequest(request)) return@requestPermissions
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locateWithPermission(request)
                } else {
                    model.locationFailed(request, "Allow precise location on your phone, then retry.")
                    refresh()
                }
            }
        }
        // Refreshes at once so the screen can show the locating state while the lookup runs.
        refresh()
    }

    private fun locateWithPermission(request: Int) {
        if (closed || !model.isLocationRequest(request)) return
        val manager = context.getSystemService(LocationManager::class.java)
        // GPS is tried before network, and a provider check that throws counts as disabled.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull {
            runCatching { manager.isProviderEnabled(it) }.getOrDefault(false)
        }
        if (provider == null) {
            model.locationFailed(request, "Turn on location on your phone, then retry.")
            refresh()
            return
        }
        // The timeout and the result callback both compare signal with this object, so whichever
        // runs second finds it changed and does nothing.
        val cancellation = CancellationSignal().also { signal = it }
        val timeout = Runnable {
            if (signal === cancellation) {
                cancellation.cancel()
                signal = null
                model.locationFailed(request, "No recent location. Try outdoors, then retry.")
                refresh()
            }
        }
        // The lookup fails with the retry message if no callback arrives within 20 seconds.
        handler.postDelayed(timeout, 20_000L)
        try {
            manager.getCurrentLocation(provider, cancellation, context.mainExecutor) { location ->
                handler.removeCallbacks(timeout)
                if (closed || signal !== cancellation || cancellation.isCanceled) return@getCurrentLocation
                signal = null
                // Age is in nanoseconds and must fall in 0 to 120 s; a fix 150 s old is rejected,
                // and so is a negative age.
                val age = if (location == null) null else SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
                if (location == null || age == null || age !in 0L..120_000_000_000L) {
                    model.locationFailed(request, "No recent location. Try outdoors, then retry.")
                } else {
                    model.location(Point(location.latitude, location.longitude), request)
                }
                refresh()
            }
        } catch (_: SecurityException) {
            cancellation.cancel()
            signal = null
            handler.removeCallbacks(timeout)
            model.locationFailed(request, "Location permission changed. Allow precise location and retry.")
            refresh()
        }
    }

    private fun cancelLocation() {
        signal?.cancel()
        signal = null
        // Clears every pending Runnable on this handler, which includes the lookup timeout.
        handler.removeCallbacksAndMessages(null)
        token?.let { model.locationFailed(it, "Location lookup cancelled.") }
        token = null
    }

    fun start() {
        if (closed) return
        // Both guidance modes require fine location.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            model.message = "Allow precise location on your phone, then retry the route."
            refresh()
            return
        }
        if (demo) {
            // Without a route, a selection or navigation JSON, the method returns before the stack
            // is popped or the screen refreshed.
            val route = model.route ?: return
            val selected = model.selected ?: return
            if (route.navigationJson == null) return
            runCatching {
                GuidanceSession.begin(context, GuidanceRequest(
                    route, selected, model.providers, Travel.CAR, model.preferences, model.routeLanguage,
                    model.voice, CarReplayEngine(route.points), model.stops,
                ))
            }.onFailure { model.message = "Cannot start the test drive. Reconnect and retry." }
        } else {
            model.startGuidance()
        }
        screens.popToRoot()
        refresh()
    }

    fun stop() {
        if (closed) return
        demo = false
        // Keeps refresh() from announcing again while the model may still report the old session
        // as active.
        stopping = true
        if (announced) {
            navigation.navigationEnded()
            announced = false
        }
        model.stopGuidance()
        refresh()
    }

    fun refresh() {
        if (closed) return
        val guidance = model.guidance
        if (!guidance.active) stopping = false
        // After stop(), nothing is announced until the old session is no longer active.
        if (guidance.active && !stopping && !announced) { navigation.navigationStarted(); announced = true }
        if (!guidance.active && announced) { navigation.navigationEnded(); announced = false }
        if (announced) {
            val trip = Trip.Builder()
            // While waiting, rerouting or off route, the trip shows as loading with no step or
            // destination.
            trip.setLoading(guidance.waiting || guidance.rerouting || guidance.offRoute)
            if (!guidance.waiting && !guidance.rerouting && !guidance.offRoute) {
                // The next step gets its distance, with NaN passed for its time.
                trip.addStep(carStep(guidance), carEstimate(guidance.nextMeters, Double.NaN))
                // Name and address are cut to 160 characters before reaching the host.
                guidance.destination?.let { trip.addDestination(Destination.Builder().setName(it.name.take(160)).setAddress(it.detail.take(160)).build(), carEstimate(guidance.remainingMeters, guidance.remainingSeconds)) }
            }
            navigation.updateTrip(trip.build())
        }
        // Distance is bucketed to 10 m and time to whole minutes: 1234 m and 1239 m both give 123,
        // so no redraw; 1240 m gives 124.
        val ui = listOf(model.online, model.offlinePack?.id, stopping, guidance.active, guidance.waiting,
            guidance.rerouting, guidance.offRoute, guidance.instruction, (guidance.nextMeters / 10).toInt(), (guidance.remainingSeconds / 60).toInt(),
            guidance.message, guidance.voice, guidance.arrived, model.busy, model.locating, model.message, model.results,
            model.route, model.saved, model.recent,
        )
        if (ui != lastUi) {
            lastUi = ui
            // The top screen is read only when the stack holds a screen.
            if (screens.stackSize > 0) screens.top.invalidate()
        }
    }

    fun push(page: CarPage) { if (!closed) screens.push(CarMapsScreen(this, page)) }
    fun mapActions(): ActionStrip = ActionStrip.Builder()
        .addAction(Action.PAN)
        .addAction(iconAction(R.drawable.car_zoom_in) { surface.zoom(1.0) })
        .addAction(iconAction(R.drawable.car_zoom_out) { surface.zoom(-1.0) })
        .addAction(iconAction(R.drawable.car_recenter) { surface.recenter() })
        .build()

    fun iconAction(icon: Int, clicked: () -> Unit): Action = Action.Builder()
        .setIcon(CarIcon.Builder(IconCompat.createWithResource(context, icon)).build())
        .setOnClickListener { clicked() }
        .build()
    /**
     * Read from the host on every access and clamped to 2 to 100 items.
     */
    val listLimit: Int get() = context.getCarService(ConstraintManager::class.java).getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST).coerceIn(2, 100)

    override fun close() {
        if (closed) return
        // Setting closed first makes later location and permission callbacks return early, before
        // cancelLocation() runs.
        closed = true
        cancelLocation()
        appManager.setSurfaceCallback(null)
        surface.close()
        // Ends any announced session before the callback is removed, so the host is not left in
        // navigation state.
        if (announced) navigation.navigationEnded()
        announced = false
        navigation.clearNavigationManagerCallback()
    }
}
