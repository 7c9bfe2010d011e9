/*
 * Exercises the style helpers: sun and darkness decisions and style URL choice, plus road
 * widening, night colours and the satellite layer applied to a small inline style that is loaded
 * into a real MapView. The style() helper loads that JSON afresh for each use, so each test
 * changes its own copy.
 */
package io.github.quatetix.maps

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.RasterLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapStyleTest {
    /**
     * Contains a background, water, building, three road layers, a rail line and a city label; the
     * road widths cover a plain number, legacy stops and an interpolate expression.
     */
    private val styleJson = """{"version":8,"sources":{"omt":{"type":"vector","tiles":["https://tiles.openfreemap.org/t/{z}/{x}/{y}.pbf"]}},"layers":[
        {"id":"background","type":"background","paint":{"background-color":"#f8f4f0"}},
        {"id":"water","type":"fill","source":"omt","source-layer":"water","paint":{"fill-color":"#9ec"}},
        {"id":"building","type":"fill","source":"omt","source-layer":"building","paint":{"fill-color":"#ddd"}},
        {"id":"road_motorway_casing","type":"line","source":"omt","source-layer":"transportation","paint":{"line-width":4,"line-gap-width":{"stops":[[10,1],[18,8]]}}},
        {"id":"road_minor","type":"line","source":"omt","source-layer":"transportation","paint":{"line-width":["interpolate",["linear"],["zoom"],10,1,18,6]}},
        {"id":"road_path","type":"line","source":"omt","source-layer":"transportation","paint":{"line-width":1}},
        {"id":"rail","type":"line","source":"omt","source-layer":"transportation","paint":{"line-width":2,"line-color":"#bbb"}},
        {"id":"place_city","type":"symbol","source":"omt","source-layer":"place","layout":{"text-field":"{name}"}}]}"""

    /**
     * Initialises MapLibre, sets the JSON style through getMapAsync and idles so the load callback
     * runs; loaded!! fails if the style did not load.
     */
    private fun style(): Style {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        MapLibre.getInstance(context)
        var loaded: Style? = null
        MapView(context).getMapAsync { map -> map.setStyle(Style.Builder().fromJson(styleJson)) { loaded = it } }
        shadowOf(Looper.getMainLooper()).idle()
        return loaded!!
    }

    @Test fun sunIsBelowHorizonByTimeAndPlace() {
        val ljubljana = Point(46.05, 14.5)
        assertFalse(sunIsBelowHorizon(Instant.parse("2026-06-21T11:00:00Z").toEpochMilli(), ljubljana))
        assertTrue(sunIsBelowHorizon(Instant.parse("2026-12-21T17:00:00Z").toEpochMilli(), ljubljana))
        // Midnight sun in Tromsø.
        assertFalse(sunIsBelowHorizon(Instant.parse("2026-06-21T22:40:00Z").toEpochMilli(), Point(69.65, 18.96)))
        // The DARK appearance means dark whatever the time, here time 0.
        assertTrue(mapIsDark(MapAppearance.DARK, 0, ljubljana))
        assertEquals(DARK_MAP_STYLE, mapStyleUrl(Providers().style, dark = true))
        // A custom style URL is kept even when the map is dark; only the default provider style
        // switches to DARK_MAP_STYLE.
        assertEquals("https://example.org/style.json", mapStyleUrl("https://example.org/style.json", dark = true))
    }

    @Test fun roadWideningScalesRoadWidthsOnly() {
        val style = style()
        // Widths are scaled by 1.5: the motorway casing goes from 4 to 6, and the stops
        // [10,1],[18,8] become an exponential interpolate with base 1 and values 1.5 and 12.
        style.widenBuiltInRoads()
        assertEquals(6f, (style.getLayer("road_motorway_casing")!!.values["line-width"] as Number).toFloat())
        assertEquals(JSONArray("""["interpolate",["exponential",1],["zoom"],10,1.5,18,12]""").toString(),
            JSONArray(style.getLayer("road_motorway_casing")!!.values["line-gap-width"].toString()).toString())
        assertEquals(JSONArray("""["interpolate",["linear"],["zoom"],10,1.5,18,9]""").toString(),
            JSONArray(style.getLayer("road_minor")!!.values["line-width"].toString()).toString())
        // The path and rail widths stay at 1 and 2.
        assertEquals(1f, style.getLayer("road_path")!!.values["line-width"])
        assertEquals(2f, style.getLayer("rail")!!.values["line-width"])
    }

    @Test fun nightPaintAndSatelliteLayer() {
        val night = style()
        // Night colours are set on background, water, building outlines, road casings and labels;
        // the rail's own colour is left alone.
        night.improveBuiltInNightMap()
        assertEquals("#172332", night.getLayer("background")!!.values["background-color"])
        assertEquals("#1D425D", night.getLayer("water")!!.values["fill-color"])
        assertEquals("#53677D", night.getLayer("building")!!.values["fill-outline-color"])
        assertEquals("#101D2B", night.getLayer("road_motorway_casing")!!.values["line-color"])
        assertEquals("#bbb", night.getLayer("rail")!!.values["line-color"])
        assertEquals("#F0F4FA", night.getLayer("place_city")!!.values["text-color"])

        val satellite = style()
        satellite.addSatelliteLayer()
        val ids = satellite.layers.map { it.id }
        // The imagery layer goes directly above the background.
        assertEquals(listOf("background", "aurora-satellite-imagery", "water"), ids.take(3))
        assertTrue(satellite.getLayer("aurora-satellite-imagery") is RasterLayer)
        // The water and road casing are hidden over imagery, while the minor roads stay visible,
        // drawn in white.
        assertEquals("none", satellite.getLayer("water")!!.visibility.value)
        assertEquals("none", satellite.getLayer("road_motorway_casing")!!.visibility.value)
        assertEquals("#FFFFFF", satellite.getLayer("road_minor")!!.values["line-color"])
    }
}
