/*
 * Tests the route data layer: building Valhalla requests, parsing Directions-shaped responses into
 * app routes, and turning a parsed route into a navigation route with a posted limit and a
 * remaining time. directionsJson builds a synthetic multi-leg response whose distances all come
 * from metersBetween and whose durations all assume 10 m/s, so assertions can recompute any
 * expected number. directionsRoute passes that response through routesFrom, so the navigation
 * checks start from a route the parser accepted. Every case reuses the three points a, b and c.
 */
package io.github.quatetix.maps

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.navigation.core.models.MaxSpeed
import org.maplibre.navigation.core.models.SpeedLimit
import org.maplibre.navigation.core.routeprogress.RouteProgress
import org.robolectric.RobolectricTestRunner

/**
 * A route in the Directions shape: one leg per list of points, a step between each pair of its points (a
 * departure, then right turns) and an arrival, at 10 m/s and 50 km/h posted; each step's voice instructions
 * announce it at its start and the next one 50 m before its end, its banner the next one.
 */
internal fun directionsJson(vararg legs: List<Point>): JSONObject {
    // Builds one step; its duration is meters / 10, which makes the whole route 10 m/s, and the
    // maneuver location is written longitude first, as the geometry coordinates are.
    fun step(line: List<Point>, meters: Double, type: String, modifier: String) = JSONObject()
        .put("distance", meters).put("duration", meters / 10).put("geometry", polyline6(line)).put("name", "")
        .put("maneuver", JSONObject().put("location", JSONArray().put(line[0].longitude).put(line[0].latitude)).put("type", type).put("modifier", modifier))
    fun voice(at: Double, text: String) = JSONObject().put("distanceAlongGeometry", at).put("announcement", text)
    // Each list of points becomes one leg; steps and maxspeed grow together, one entry per pair of
    // consecutive points.
    val legJson = legs.map { points ->
        val steps = JSONArray()
        // Annotations hold one entry per segment between coordinates, so a leg of n points gets n
        // - 1 limits, matching its n - 1 two-point steps.
        val maxspeed = JSONArray()
        // i counts segments, so for a leg of n points it runs 0 to n - 2.
        points.zipWithNext().forEachIndexed { i, (from, to) ->
            val meters = metersBetween(from, to)
            // Only the leg's last segment (i == size - 2) announces arrival; for the two-point
            // legs used here that is i = 0, so each such step says "You have arrived".
            val next = if (i == points.size - 2) "You have arrived" else "Turn right"
            maxspeed.put(JSONObject().put("speed", 50).put("unit", "km/h"))
            // The first segment departs with an empty modifier and every later one is a right
            // turn.
            steps.put(step(listOf(from, to), meters, if (i == 0) "depart" else "turn", if (i == 0) "" else "right")
                .put("voiceInstructions", JSONArray().put(voice(meters, "Drive on.")).put(voice(50.0, "$next.")))
                .put("bannerInstructions", JSONArray().put(JSONObject().put("distanceAlongGeometry", meters).put("primary", JSONObject().put("text", next)))))
        }
        // A zero-length arrival step at the last point follows, so a leg of n points has n steps;
        // two two-point legs give the 4 steps that routesFrom is expected to keep.
        steps.put(step(listOf(points.last(), points.last()), 0.0, "arrive", ""))
        // The leg distance is the sum of its segments, the same total as its step distances.
        val distance = points.zipWithNext(::metersBetween).sum()
        JSONObject().put("distance", distance).put("duration", distance / 10)
            .put("steps", steps).put("annotation", JSONObject().put("maxspeed", maxspeed))
    }
    // Each later leg repeats the previous leg's last point, so that point is dropped before
    // joining: [a, b] and [b, c] give [a, b, c]. reduce throws on an empty vararg, so at least one
    // leg is required.
    val line = legs.reduce { all, leg -> all + leg.drop(1) }
    // The route totals are the sums over the legs, again at 10 m/s.
    val meters = legJson.sumOf { it.getDouble("distance") }
    return JSONObject().put("distance", meters).put("duration", meters / 10).put("geometry", polyline6(line)).put("legs", JSONArray(legJson))
}

/** The route that routesFrom makes of [directionsJson]. */
internal fun directionsRoute(vararg legs: List<Point>) =
    routesFrom(JSONObject().put("routes", JSONArray().put(directionsJson(*legs))).toString()).single()

@RunWith(RobolectricTestRunner::class)
class MapsDataTest {
    // Three nearby points with rising latitude and longitude; [a, b] and [b, c] serve as the two
    // legs of a route from a to c.
    private val a = Point(46.05, 14.50)
    private val b = Point(46.06, 14.52)
    private val c = Point(46.07, 14.55)

    @Test fun valhallaRequestCarriesModePreferencesAndStops() {
        // The car request has one stop (b), so three locations are expected: start, stop and end.
        // avoidTolls sets use_tolls to 0.0, while use_highways keeps 0.5.
        val car = JSONObject(valhallaRequest(a, c, Travel.CAR, RoutePreferences(avoidTolls = true), "de-DE", listOf(b)))
        assertEquals("auto", car.getString("costing"))
        val options = car.getJSONObject("costing_options").getJSONObject("auto")
        assertEquals(0.0, options.getDouble("use_tolls"), 0.0)
        assertEquals(0.5, options.getDouble("use_highways"), 0.0)
        assertEquals(3, car.getJSONArray("locations").length())
        assertEquals(0, car.getInt("alternates"))
        // The foot request has no stops and expects two alternates, against zero for the car
        // request with its stop. Its pedestrian options carry no toll factor, and avoidFerries
        // sets use_ferry to 0.0.
        val foot = JSONObject(valhallaRequest(a, c, Travel.FOOT, RoutePreferences(avoidFerries = true), "en"))
        val walking = foot.getJSONObject("costing_options").getJSONObject("pedestrian")
        assertFalse(walking.has("use_tolls"))
        assertEquals(0.0, walking.getDouble("use_ferry"), 0.0)
        assertEquals(2, foot.getInt("alternates"))
        // Nine intermediate stops are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { valhallaRequest(a, c, Travel.BIKE, RoutePreferences(), "en", List(9) { b }) }
    }

    @Test fun routesFromKeepsNavigationForPolylineRoutesAndSortsByTime() {
        // slow is full Directions JSON with a polyline6 geometry. fast has a plain
        // coordinate-array geometry and a single step. broken has only a negative distance.
        val slow = directionsJson(listOf(a, b), listOf(b, c))
        val fast = JSONObject().put("distance", 2000.0).put("duration", 100.0)
            .put("geometry", JSONObject().put("coordinates", JSONArray().put(JSONArray().put(14.5).put(46.05)).put(JSONArray().put(14.55).put(46.07))))
            .put("legs", JSONArray().put(JSONObject().put("steps", JSONArray().put(JSONObject().put("distance", 2000.0)
                .put("name", "Ring").put("maneuver", JSONObject().put("type", "turn").put("modifier", "slight-left"))))))
        val broken = JSONObject().put("distance", -1.0)
        val routes = routesFrom(JSONObject().put("routes", JSONArray().put(slow).put(broken).put(fast)).toString())
        // The invalid route is dropped and the rest are sorted by seconds ascending: fast's 100 s
        // comes before slow's total meters / 10.
        assertEquals(listOf(100.0, slow.getDouble("duration")), routes.map { it.seconds })
        // The coordinate-array route keeps no navigation JSON, while the polyline route
        // (routes[1]) does.
        assertNull(routes[0].navigationJson)
        // The hyphenated modifier "slight-left" is expected to come out as the words "slight left"
        // after "Turn".
        assertTrue(routes[0].steps.single().instruction.startsWith("Turn slight left"))
        assertEquals(listOf(a, b, c), routes[1].points)
        // Two legs of one segment each give 2 + 2 steps, counting both arrivals.
        assertEquals(4, routes[1].steps.size)
        // A response whose only route is invalid throws instead of returning an empty list, and so
        // does a NoRoute code with no routes.
        assertThrows(IllegalArgumentException::class.java) { routesFrom(JSONObject().put("routes", JSONArray().put(broken)).toString()) }
        assertThrows(IllegalArgumentException::class.java) { routesFrom(JSONObject().put("code", "NoRoute").put("routes", JSONArray()).toString()) }
    }

    @Test fun navigationRoutePostedLimitAndRemainingTime() {
        val route = directionsRoute(listOf(a, b), listOf(b, c))
        // Travel.FOOT becomes the "walking" profile, and the language tag is passed through
        // unchanged.
        val navigation = navigationRoute(route, Providers(), "sl-SI", Travel.FOOT)
        val options = navigation.routeOptions!!
        assertEquals("walking", options.profile)
        assertEquals("sl-SI", options.language)
        // The options store coordinates as longitude/latitude objects, so they are converted back
        // to Point for comparison.
        assertEquals(listOf(a, b, c), options.coordinates.map { Point(it.latitude(), it.longitude()) })
        // A route without navigationJson cannot become a navigation route.
        assertThrows(IllegalArgumentException::class.java) { navigationRoute(route.copy(navigationJson = null), Providers(), "en", Travel.CAR) }

        // A speed with a unit keeps its number and unit label. A "none" limit with no speed shows
        // "∞" and no unit. "none" combined with a speed, an unknown limit, and 400 km/h all give
        // null.
        assertEquals(PostedLimit("30", "mph"), postedLimit(MaxSpeed(30, SpeedLimit.Unit.MPH)))
        assertEquals(PostedLimit("∞", ""), postedLimit(MaxSpeed(none = true)))
        assertNull(postedLimit(MaxSpeed(none = true, speed = 130, unit = SpeedLimit.Unit.KMPH)))
        assertNull(postedLimit(MaxSpeed(unknown = true)))
        assertNull(postedLimit(MaxSpeed(400, SpeedLimit.Unit.KMPH)))

        // Half of the first leg's depart step is left, then the second leg.
        val firstStep = navigation.legs[0].steps[0].distance
        // Progress sits on leg 0, step 0, with half of that step's distance left.
        val progress = RouteProgress(navigation, 0, 0, firstStep / 2, firstStep / 2, 0.0)
        // Leg 0 has only the departure step plus a 0 m arrival, so the time left is half that step
        // plus all of leg 1 at 10 m/s. For example, a 2000 m step and 3000 m from b to c give
        // (1000 + 3000) / 10 = 400 s.
        assertEquals((firstStep / 2 + metersBetween(b, c)) / 10, remainingTime(progress), 1e-6)
        // On the last leg's arrival step with nothing left, the remaining time is zero.
        assertEquals(0.0, remainingTime(RouteProgress(navigation, 1, 1, 0.0, 0.0, 0.0)), 1e-6)
    }
}
