/*
 * Computes one offline route on a background thread and hands the result to a suspending caller.
 * `routes` holds the shared `RoutingFiles.gate` lock, then submits work to a single worker thread.
 * That work prepares routing files and calls `calculateOfflineRoute` with a liveness check and a
 * callback that records the running `RoutingEngine`. Cancelling the caller terminates any recorded
 * engine and cancels the task.
 */
package io.github.quatetix.maps

import android.content.Context
import btools.router.RoutingEngine
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock

/**
 * On-device route calculation for coordinate waypoints using compiled offline routing data.
 */
class OfflineRouter(
    private val context: Context,
) {
    /**
     * Calculate one route for [points] using locally compiled data for the selected [travel]
     * profile. Supports 2-10 coordinates.
     */
    suspend fun routes(
        points: List<Point>,
        travel: Travel,
        preferences: RoutePreferences,
    ): List<Route> = RoutingFiles.gate.withLock {
        // Fewer than 2 or more than 10 points throw IllegalArgumentException before any work is
        // submitted.
        require(points.size in 2..10)
        suspendCancellableCoroutine { continuation ->
            val active = AtomicReference<RoutingEngine?>()
            val future = worker.submit(Runnable {
                try {
                    val files = RoutingFiles(context)
                    files.prepareProfiles()
                    val route = calculateOfflineRoute(
                        files.segments,
                        files.profiles,
                        points,
                        travel,
                        preferences,
                        { continuation.isActive },
                        { active.set(it) },
                    )
                    // Resumes only while the caller still waits, so a result finished after
                    // cancellation is dropped.
                    if (continuation.isActive) continuation.resume(listOf(route))
                } catch (error: OutOfMemoryError) {
                    // OutOfMemoryError is not an Exception, so it needs its own catch; it is
                    // turned into a readable IllegalStateException.
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException(
                                "Not enough memory for this offline route. Try a shorter trip.",
                            ),
                        )
                    }
                } catch (error: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                } finally {
                    // Clears the engine so a later cancellation cannot terminate a finished run.
                    active.set(null)
                }
            })
            // cancel(true) interrupts the running worker thread, or removes the task if it has not
            // started.
            continuation.invokeOnCancellation {
                active.get()?.terminate()
                future.cancel(true)
            }
        }
    }

    /**
     * Shared by every `OfflineRouter` instance.
     */
    companion object {
        // Single daemon worker, so offline routes are calculated one at a time.
        private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "aurora-offline-route").apply { isDaemon = true }
        }
    }
}
