/*
 * Runs one car session. Its first screen sets up MapLibre with the OfflineHttp module provider,
 * gets a MapsModel from a ViewModelStore owned by the session, and wraps it in a
 * CarMapsController. Session lifecycle events switch the controller's surface on and off, and
 * close it on destroy. A coroutine calls refresh on the controller every second until the
 * lifecycle scope ends. A destination parsed from the launching intent picks the first page, and
 * later intents go to the live controller.
 */
package io.github.quatetix.maps

import android.app.Application
import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestImpl

class AuroraCarSession : Session() {
    /**
     * Scopes the MapsModel to this session; clearing it on destroy runs the model's onCleared.
     */
    private val store = ViewModelStore()
    /**
     * Null before the first screen is built and after destroy, so onNewIntent drops intents in
     * those windows.
     */
    private var controller: CarMapsController? = null

    override fun onCreateScreen(intent: Intent): Screen {
        MapLibre.getInstance(carContext)
        // Set before CarMapsController is created below, so the provider is already in place when
        // the controller is built.
        MapLibre.setModuleProvider(OfflineHttp.provider(carContext.applicationContext))
        HttpRequestImpl.enableLog(false)
        HttpRequestImpl.enablePrintRequestUrlOnFailure(false)

        val application = carContext.applicationContext as Application
        val model = ViewModelProvider(
            store,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application),
        )[MapsModel::class.java]
        val mapController = CarMapsController(carContext, model)
        controller = mapController

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                mapController.surface.started = true
            }

            override fun onStop(owner: LifecycleOwner) {
                mapController.surface.started = false
            }

            override fun onDestroy(owner: LifecycleOwner) {
                mapController.close()
                store.clear()
                controller = null
            }
        })

        // Launched in the session's lifecycleScope, so this one-second loop is cancelled when the
        // session is destroyed.
        lifecycleScope.launch {
            while (isActive) {
                mapController.refresh()
                delay(1_000)
            }
        }

        val initialDestination = navigationDestination(intent.dataString)
        if (initialDestination != null) openDestination(model, initialDestination)
        // With active guidance the destination is still opened but the page stays HOME; a
        // destination with a place calls locate and shows PREVIEW; any other destination shows
        // SEARCH.
        val initialPage = when {
            initialDestination == null || model.guidance.active -> CarPage.HOME
            initialDestination.place != null -> {
                mapController.locate()
                CarPage.PREVIEW
            }

            else -> CarPage.SEARCH
        }
        return CarMapsScreen(mapController, initialPage)
    }

    override fun onNewIntent(intent: Intent) {
        // Missing or unparseable intent data returns early and leaves the current screen as it is.
        controller?.destination(navigationDestination(intent.dataString) ?: return)
    }
}
