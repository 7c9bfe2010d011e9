/*
 * Tests OfflineRouter against routing tiles that routingTileFile writes into the app's segments
 * directory, each tile passed through validateRoutingFile first. A route through several points
 * becomes a single offline route, and its navigation route has one leg per stop with arrival
 * texts. Preferences reach the routing profile, a waypoint without a tile fails, and too many
 * points are refused before any profile is copied.
 */
package io.github.quatetix.maps

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.DataOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A sound segments4 tile for [point] in the app's routing data: 25 end offsets (format version 11 in the first), no data. */
internal fun routingTileFile(context: Context, point: Point) = File(RoutingFiles(context).segments, routingTile(point).name).also { file ->
    DataOutputStream(file.outputStream()).use { out -> repeat(25) { out.writeLong((if (it == 0) 11L shl 48 else 0L) or 200L) } }
    // The tile is validated as soon as it is written, so a bad layout fails here rather than
    // inside the router.
    validateRoutingFile(file)
}

@RunWith(RobolectricTestRunner::class)
class OfflineRouterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val bern = Point(46.948, 7.447)
    private val thun = Point(46.758, 7.628)
    private val zurich = Point(47.377, 8.540)

    private fun tile(point: Point) = routingTileFile(context, point)

    /**
     * Runs a suspending block and returns what it threw, or null.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun `an offline route runs through the stop and can be navigated`() = runBlocking {
        tile(bern)
        // Three points give one route whose points are exactly the waypoints, as the tile holds no
        // road data.
        val route = OfflineRouter(context).routes(listOf(bern, thun, zurich), Travel.CAR, RoutePreferences()).single()
        assertTrue(route.offline)
        assertEquals(listOf(bern, thun, zurich), route.points)

        val navigation = navigationRoute(route, Providers(), "en-US", Travel.CAR)
        assertEquals(2, navigation.legs.size)
        // Leg 0 ends at the stop: its last maneuver sits at Thun within 1e-6°.
        val thunAt = navigation.legs[0].steps.last().maneuver.location
        assertEquals(thun.longitude, thunAt.longitude(), 1e-6)
        assertEquals(thun.latitude, thunAt.latitude(), 1e-6)
        assertEquals("Arrive at stop 1", navigation.legs[0].steps[0].bannerInstructions!!.single().primary!!.text)
        assertEquals("Arrive at destination", navigation.legs[1].steps[0].voiceInstructions!!.last().announcement)
        // The navigation route's distance matches the offline route's meters within 1 m.
        assertEquals(route.meters, navigation.distance, 1.0)
    }

    @Test
    fun `the engine's rules`() {
        // Route options reach the profile: avoiding motorways makes the car route slower.
        tile(bern)
        fun seconds(preferences: RoutePreferences) = runBlocking { OfflineRouter(context).routes(listOf(bern, thun), Travel.CAR, preferences) }.single().seconds
        assertTrue(seconds(RoutePreferences(avoidHighways = true)) > seconds(RoutePreferences()))
        // A waypoint whose tile is missing: the engine's error becomes the failure.
        val missing = failure { OfflineRouter(context).routes(listOf(bern, Point(48.137, 11.575)), Travel.FOOT, RoutePreferences()) }
        assertTrue(missing is IllegalStateException)
        // More than ten points are refused before any work: no profile is copied.
        val profiles = RoutingFiles(context).profiles.apply { listFiles()!!.forEach(File::delete) }
        val many = failure { OfflineRouter(context).routes(List(11) { bern }, Travel.CAR, RoutePreferences()) }
        assertTrue(many is IllegalArgumentException)
        assertEquals(0, profiles.list()!!.size)
    }
}
