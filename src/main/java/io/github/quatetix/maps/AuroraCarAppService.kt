/*
 * Car app service that checks connecting hosts through mapsHostValidator and creates a new
 * AuroraCarSession whenever the host asks for a session.
 */
package io.github.quatetix.maps

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class AuroraCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        return mapsHostValidator(this)
    }

    override fun onCreateSession(): Session {
        return AuroraCarSession()
    }
}
