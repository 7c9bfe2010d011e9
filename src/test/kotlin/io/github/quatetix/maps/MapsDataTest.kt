package io.github.quatetix.maps

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.navigation.core.models.DirectionsRoute
import org.maplibre.navigation.core.models.MaxSpeed
import org.maplibre.navigation.core.models.SpeedLimit
import org.maplibre.navigation.core.routeprogress.RouteProgress
import org.robolectric.RobolectricTestRunner

/** A route in the Directions shape: one leg per pair of [points], two steps each (depart, arrive). */
internal fun directionsJson(points: List<Point>, secondsPerLeg: Double = 60.0): JSONObject {
    val legs = JSONArray()
    points.zipWithNext().forEach { (a, b) ->
        val meters = metersBetween(a, b)
        fun step(type: String, at: Point, line: List<Point>, m: Double, s: Double) = JSONObject()
            .put("distance", m).put("duration", s).put("geometry", polyline6(line)).put("name", "Main street")
            .put("maneuver", JSONObject().put("type", type).put("location", JSONArray().put(at.longitude).put(at.latitude)))
        legs.put(JSONObject().put("distance", meters).put("duration", secondsPerLeg).put("summary", "Main street")
            .put("steps", JSONArray().put(step("depart", a, listOf(a, b), meters, secondsPerLeg)).put(step("arrive", b, listOf(b, b), 0.0, 0.0))))
    }
    return JSONObject().put("geometry", polyline6(points)).put("legs", legs).put("weight_name", "time")
        .put("distance", (0 until legs.length()).sumOf { legs.getJSONObject(it).getDouble("distance") })
        .put("duration", secondsPerLeg * legs.length())
}

@RunWith(RobolectricTestRunner::class)
class MapsDataTest {
    private val a = Point(46.05, 14.50)
    private val b = Point(46.06, 14.52)
    private val c = Point(46.07, 14.55)

    @Test fun valhallaRequestCarriesModePreferencesAndStops() {
        val car = JSONObject(valhallaRequest(a, c, Travel.CAR, RoutePreferences(avoidTolls = true), "de-DE", listOf(b)))
        assertEquals("auto", car.getString("costing"))
        val options = car.getJSONObject("costing_options").getJSONObject("auto")
        assertEquals(0.0, options.getDouble("use_tolls"), 0.0)
        assertEquals(0.5, options.getDouble("use_highways"), 0.0)
        assertEquals(3, car.getJSONArray("locations").length())
        assertEquals(0, car.getInt("alternates"))
        val foot = JSONObject(valhallaRequest(a, c, Travel.FOOT, RoutePreferences(avoidFerries = true), "en"))
        val walking = foot.getJSONObject("costing_options").getJSONObject("pedestrian")
        assertFalse(walking.has("use_tolls"))
        assertEquals(0.0, walking.getDouble("use_ferry"), 0.0)
        assertEquals(2, foot.getInt("alternates"))
        assertThrows(IllegalArgumentException::class.java) { valhallaRequest(a, c, Travel.BIKE, RoutePreferences(), "en", List(9) { b }) }
    }

    @Test fun routesFromKeepsNavigationForPolylineRoutesAndSortsByTime() {
        val slow = directionsJson(listOf(a, b, c), secondsPerLeg = 300.0)
        val fast = JSONObject().put("distance", 2000.0).put("duration", 100.0)
            .put("geometry", JSONObject().put("coordinates", JSONArray().put(JSONArray().put(14.5).put(46.05)).put(JSONArray().put(14.55).put(46.07))))
            .put("legs", JSONArray().put(JSONObject().put("steps", JSONArray().put(JSONObject().put("distance", 2000.0)
                .put("name", "Ring").put("maneuver", JSONObject().put("type", "turn").put("modifier", "slight-left"))))))
        val broken = JSONObject().put("distance", -1.0)
        val routes = routesFrom(JSONObject().put("routes", JSONArray().put(slow).put(broken).put(fast)).toString())
        assertEquals(listOf(100.0, 600.0), routes.map { it.seconds })
        assertNull(routes[0].navigationJson)
        assertTrue(routes[0].steps.single().instruction.startsWith("Turn slight left"))
        assertEquals(listOf(a, b, c), routes[1].points)
        assertEquals(4, routes[1].steps.size)
        assertNotNull(DirectionsRoute.fromJson(routes[1].navigationJson!!))
        assertThrows(IllegalArgumentException::class.java) { routesFrom(JSONObject().put("routes", JSONArray().put(broken)).toString()) }
        assertThrows(IllegalArgumentException::class.java) { routesFrom(JSONObject().put("code", "NoRoute").put("routes", JSONArray()).toString()) }
    }

    @Test fun navigationRoutePostedLimitAndRemainingTime() {
        val route = routesFrom(JSONObject().put("routes", JSONArray().put(directionsJson(listOf(a, b, c)))).toString()).single()
        val navigation = navigationRoute(route, Providers(), "sl-SI", Travel.FOOT)
        val options = navigation.routeOptions!!
        assertEquals("walking", options.profile)
        assertEquals("sl-SI", options.language)
        assertEquals(listOf(a, b, c), options.coordinates.map { Point(it.latitude(), it.longitude()) })
        assertThrows(IllegalArgumentException::class.java) { navigationRoute(route.copy(navigationJson = null), Providers(), "en", Travel.CAR) }

        assertEquals(PostedLimit("50", "km/h"), postedLimit(MaxSpeed(50, SpeedLimit.Unit.KMPH)))
        assertEquals(PostedLimit("30", "mph"), postedLimit(MaxSpeed(30, SpeedLimit.Unit.MPH)))
        assertEquals(PostedLimit("∞", ""), postedLimit(MaxSpeed(none = true)))
        assertNull(postedLimit(MaxSpeed(none = true, speed = 130, unit = SpeedLimit.Unit.KMPH)))
        assertNull(postedLimit(MaxSpeed(unknown = true)))
        assertNull(postedLimit(MaxSpeed(400, SpeedLimit.Unit.KMPH)))

        // Half of the first leg's 60 s depart step is left, then the second leg's 60 s.
        val firstStep = navigation.legs[0].steps[0].distance
        val progress = RouteProgress(navigation, 0, 0, firstStep / 2, firstStep / 2, 0.0)
        assertEquals(90.0, remainingTime(progress), 1e-6)
        assertEquals(0.0, remainingTime(RouteProgress(navigation, 1, 1, 0.0, 0.0, 0.0)), 1e-6)
    }
}
