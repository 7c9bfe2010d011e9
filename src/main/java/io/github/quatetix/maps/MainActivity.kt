/*
 * Hosts the map screen and connects it to the shared MapsModel for location lookups, navigation
 * permissions and incoming destination intents. A lookup takes a token from the model, asks for
 * permission when coarse location is missing, then locate picks a provider and starts a one-shot
 * fix with a 20-second timeout on the main-thread handler. The result or failure goes back to the
 * model with that token. locationToken and locationRequest are shared between the callbacks, the
 * onStart collector (which drops stale lookups and keeps the screen on during guidance) and onStop
 * (which cancels everything).
 */
package io.github.quatetix.maps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.lifecycleScope
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestImpl

class MainActivity : ComponentActivity() {
    private val model: MapsModel by viewModels()
    private val handler = Handler(Looper.getMainLooper())
    private var locationRequest: CancellationSignal? = null
    /**
     * Token of the lookup this activity is driving; the permission callback acts only while the
     * model still accepts it as current.
     */
    private var locationToken: Int? = null
    private var screenOn: Job? = null

    /**
     * Granting either permission is enough, because locate falls back to the network provider
     * without fine location; a null or stale token makes the result a no-op.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        locationToken?.takeIf { model.isLocationRequest(it) }?.let { token ->
            if (result.values.any { it }) locate(token)
            else model.locationFailed(
                token,
                "Location permission declined. Change From to search or choose a starting point on the map.",
            )
        }
    }

    /**
     * The result map is ignored and fine location is rechecked, so guidance starts even if
     * notifications were declined, but not with coarse location alone.
     */
    private val navigationPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            model.startGuidance()
        } else {
            model.message = "Precise location permission is needed for turn-by-turn navigation. You can still preview routes."
        }
    }

    private fun requestNavigation() {
        // Lists only what is still missing; with fine location granted and the notification prompt
        // already shown, it stays empty and guidance starts at once.
        val requested = buildList {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            val preferences = getSharedPreferences("maps", MODE_PRIVATE)
            if (Build.VERSION.SDK_INT >= 33 && !preferences.getBoolean("asked-navigation-notifications", false)) {
                // The flag is written before the dialog opens, so on API 33+ the notification
                // prompt is shown at most once, whatever the user answers.
                preferences.edit().putBoolean("asked-navigation-notifications", true).apply()
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (requested.isEmpty()) model.startGuidance()
        else navigationPermissions.launch(requested.toTypedArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        MapLibre.getInstance(this)
        // Done before setContent, so map views composed afterwards use the provider from
        // OfflineHttp.
        MapLibre.setModuleProvider(OfflineHttp.provider(applicationContext))
        // Assert is the highest Kermit severity, so ordinary log output from Kermit is suppressed.
        Logger.setMinSeverity(Severity.Assert)
        // Keep MapLibre's HTTP layer from logging requests and failing URLs.
        HttpRequestImpl.enableLog(false)
        HttpRequestImpl.enablePrintRequestUrlOnFailure(false)
        // A recreated activity with a restored selection keeps it instead of reopening the launch
        // intent's destination.
        if (savedInstanceState == null || model.selected == null) {
            navigationDestination(intent?.dataString)?.let { openDestination(model, it) }
        }
        setContent {
            AuroraTheme {
                MapsApp(
                    model,
                    useLocation = ::requestLocation,
                    navigate = ::requestNavigation,
                    showHere = ::showLocation,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent return this newest intent rather than the launching one.
        setIntent(intent)
        navigationDestination(intent.dataString)?.let { openDestination(model, it) }
    }

    private fun requestLocation() = requestLocation(routePoint = true)

    private fun showLocation() = requestLocation(routePoint = false)

    private fun requestLocation(routePoint: Boolean) {
        // A null token from the model ends the request before any permission prompt.
        val token = model.beginLocationRequest(routePoint) ?: return
        locationToken = token
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locate(token)
        } else {
            permissions.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    private fun locate(token: Int) {
        if (!model.isLocationRequest(token)) return
        // Only one fix is in flight; the earlier signal is cancelled and then replaced below.
        locationRequest?.cancel()
        val manager = getSystemService(LocationManager::class.java)
        // GPS is used only when enabled and fine location is granted, otherwise network if
        // enabled; a throwing isProviderEnabled counts as disabled. With only coarse granted and
        // both enabled, network is chosen.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull {
            runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) &&
                (it != LocationManager.GPS_PROVIDER ||
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        } ?: run {
            model.locationFailed(token, "Turn on device location, or change From to choose a starting point.")
            return
        }
        val signal = CancellationSignal().also { locationRequest = it }
        // A newer lookup replaces locationRequest, so a late callback from an older signal fails
        // this check and is dropped.
        val requestActive = {
            locationRequest === signal && !signal.isCanceled
        }
        model.message = "Finding your location…"
        // Fires after 20 s only if this signal is still current, so a completed or superseded
        // lookup cannot report a timeout.
        val timeout = Runnable {
            if (locationRequest === signal) {
                signal.cancel()
                locationRequest = null
                model.locationFailed(
                    token,
                    "Location unavailable. Try outdoors or change From to choose a starting point.",
                )
            }
        }
        handler.postDelayed(timeout, 20_000)
        try {
            // The callback runs on the main executor, the same thread as the handler, so these
            // fields are only touched from one thread.
            manager.getCurrentLocation(provider, signal, mainExecutor) { location ->
                handler.removeCallbacks(timeout)
                if (!requestActive()) return@getCurrentLocation
                locationRequest = null
                // Fixes older than 120 s fail: a location whose timestamp is 150 s old gives 150e9
                // ns > 120e9 ns.
                if (location == null ||
                    SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos > 120_000_000_000L
                ) {
                    model.locationFailed(
                        token,
                        "No recent location. Try again or change From to choose a starting point.",
                    )
                } else {
                    model.location(Point(location.latitude, location.longitude), token)
                }
            }
        } catch (_: SecurityException) {
            // Permission may be revoked between the check and the call, so the timeout and signal
            // are torn down here too.
            handler.removeCallbacks(timeout)
            signal.cancel(); locationRequest = null
            model.locationFailed(token, "Location is unavailable. Check permission in Android Settings or change From.")
        }
    }

    override fun onStart() {
        super.onStart()
        screenOn = lifecycleScope.launch {
            // Re-emits whenever either value changes; once the model stops locating, any pending
            // fix, token and every posted handler callback, including the timeout, are dropped.
            snapshotFlow { model.guidance.active to model.locating }.collect { (active, locating) ->
                if (active) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                if (!locating) {
                    locationRequest?.cancel()
                    locationRequest = null
                    locationToken = null
                    handler.removeCallbacksAndMessages(null)
                }
            }
        }
    }

    override fun onStop() {
        screenOn?.cancel()
        screenOn = null
        // The collector is cancelled first, so the flag is cleared here explicitly and cannot be
        // set again while stopped.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        locationRequest?.cancel(); locationRequest = null
        handler.removeCallbacksAndMessages(null)
        // A lookup still pending is reported to the model as failed, with a retry hint, rather
        // than left waiting.
        locationToken?.let { model.locationFailed(it, "Location lookup paused. Request your location again.") }
        locationToken = null
        super.onStop()
    }
}
