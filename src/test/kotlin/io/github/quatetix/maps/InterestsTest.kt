/*
 * Checks the pure functions behind points of interest: the limits on lookup and prefetch areas,
 * the Overpass query text, parsing a response into a batch, and the batch's cache encoding and
 * reuse rules.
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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterestsTest {
    /**
     * 0.02° of latitude by 0.03° of longitude, small enough to be accepted.
     */
    private val area = MapBounds(46.04, 14.49, 46.06, 14.52)

    @Test fun areaRulesLimitLookupsAndPrefetch() {
        // An area half a degree square is rejected.
        assertThrows(IllegalArgumentException::class.java) { checkInterestArea(MapBounds(46.0, 14.0, 46.5, 14.5)) }
        // At zoom 11.9 there is no lookup; from zoom 12 there is, and at 14 a small view is used
        // unchanged.
        assertNull(interestLookupArea(area, 11.9))
        assertEquals(area, interestLookupArea(area, 14.0))
        // An oversized view is clipped to about 6 km around its centre.
        val clipped = interestLookupArea(MapBounds(45.9, 14.3, 46.2, 14.7), 12.0)!!
        // 6 km at 111.32 km per degree of latitude gives a span of about 0.0539°.
        assertEquals(6.0 / 111.32, clipped.north - clipped.south, 1e-9)
        val grown = interestPrefetchArea(area)
        assertTrue(grown.south < area.south && grown.east > area.east)
        // A view 0.09° by 0.077° is not grown for prefetch.
        val large = MapBounds(46.0, 14.4, 46.09, 14.477)
        assertEquals(large, interestPrefetchArea(large))
    }

    @Test fun queryGroupsCamerasApartFromOtherKinds() {
        val query = interestQuery(area, setOf(InterestKind.CAMERA, InterestKind.FUEL))
        assertTrue(query.startsWith("[out:json]"))
        // Cameras and fuel form separate groups, each with its own output statement.
        assertEquals(2, Regex("out center 601;").findAll(query).count())
        // The bounding box is written south, west, north, east, with six decimals.
        assertTrue(query.contains("node[\"highway\"=\"speed_camera\"](46.040000,14.490000,46.060000,14.520000);"))
        assertThrows(IllegalArgumentException::class.java) { interestQuery(area, emptySet()) }
    }

    @Test fun parseKeepsValidElementsAndCacheRoundTrips() {
        // Nodes carry lat/lon directly; ways carry them in a center object.
        fun element(type: String, id: Long, lat: Double, lon: Double, vararg tags: Pair<String, String>) = JSONObject()
            .put("type", type).put("id", id).put("tags", JSONObject(tags.toMap()))
            .apply { if (type == "node") put("lat", lat).put("lon", lon) else put("center", JSONObject().put("lat", lat).put("lon", lon)) }
        // Of these, the second node/1 duplicates the first, the camera way, the node at 47.0
        // (outside the area) and the bakery (not a chosen kind) are absent from the asserted
        // result.
        val elements = JSONArray()
            .put(element("node", 1, 46.05, 14.50, "amenity" to "fuel", "name" to "Petrol"))
            .put(element("node", 1, 46.05, 14.50, "amenity" to "fuel"))
            .put(element("way", 2, 46.051, 14.51, "amenity" to "parking"))
            .put(element("node", 3, 46.052, 14.50, "highway" to "speed_camera"))
            .put(element("way", 4, 46.052, 14.50, "highway" to "speed_camera"))
            .put(element("node", 5, 47.0, 14.50, "amenity" to "fuel"))
            .put(element("node", 6, 46.05, 14.50, "shop" to "bakery"))
        val kinds = setOf(InterestKind.CAMERA, InterestKind.FUEL, InterestKind.PARKING)
        val batch = interestsFrom(JSONObject().put("elements", elements).toString(), area, kinds, now = 1_000)
        // Only the named first copy of node/1 is kept; the camera comes first in the batch.
        assertEquals(listOf("node/3", "node/1", "way/2"), batch.entries.map { it.id })
        assertEquals("Petrol", batch.entries[1].name)
        assertFalse(batch.truncated)
        // A response with a timeout remark and no elements is an error, not an empty batch.
        assertThrows(IllegalArgumentException::class.java) {
            interestsFrom(JSONObject().put("remark", "timeout").put("elements", JSONArray()).toString(), area, kinds)
        }
        assertEquals(batch, decodeInterests(encodeInterests(batch)))
        // A cached batch with a different version decodes to null.
        assertNull(decodeInterests(encodeInterests(batch).replace("\"version\":2", "\"version\":3")))
        // Reuse is allowed for an area inside the batch, a subset of its kinds, and a time shortly
        // after it was fetched.
        assertTrue(batch.reusable(MapBounds(46.045, 14.5, 46.055, 14.51), setOf(InterestKind.FUEL), 2_000))
        assertFalse(batch.reusable(area, setOf(InterestKind.FOOD), 2_000))
        // 86 400 000 ms is one day after the fetch time of 1 000, which is too old.
        assertFalse(batch.reusable(area, kinds, 1_000 + 86_400_000))
    }
}
