/*
 * Reference-counts local leases, reporting true when the first opens and null when the last
 * closes.
 */
package io.github.quatetix.maps

class MapConnectionLeases(private val changed: (Boolean?) -> Unit) {
    private var offline = 0

    @Synchronized
    fun acquire(local: Boolean): AutoCloseable {
        if (local && this.offline++ == 0) changed(true)
        var closed = false
        return AutoCloseable {
            synchronized(this) {
                // Closing twice is ignored, so the count cannot go negative.
                if (closed) return@AutoCloseable
                closed = true
                if (local && --this.offline == 0) changed(null)
            }
        }
    }
}
