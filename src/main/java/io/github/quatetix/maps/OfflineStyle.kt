/*
 * Builds the MapLibre style JSON for one offline pack as a string. It declares a single vector
 * source whose tile and glyph URLs point to a host that the app serves locally. A light or dark
 * palette is chosen once, and five layers draw the background, water, minor streets, major streets
 * and place labels from that source.
 */
package io.github.quatetix.maps

import org.json.JSONArray
import org.json.JSONObject

/**
 * MapLibre style JSON for an offline pack in the Shortbread schema, whose tiles and glyphs
 * OfflineHttpRequest serves from the device.
 */
fun offlineStyle(pack: OfflinePack, dark: Boolean): String {
    // Dark mode takes every colour from NightMapColors; light mode uses the fixed hex values.
    val background = if (dark) NightMapColors.BACKGROUND else "#F2EFE9"
    val water = if (dark) NightMapColors.WATER else "#A8C8E8"
    val road = if (dark) NightMapColors.ROAD else "#FFFFFF"
    val major = if (dark) NightMapColors.MAJOR else "#F7D08A"
    val label = if (dark) NightMapColors.LABEL else "#333333"
    // Tile URLs carry the pack id, and the bounds use west, south, east, north order. maxzoom is
    // the pack's, so the map overzooms its highest tiles beyond it.
    val source = JSONObject().put("type", "vector")
        .put("tiles", JSONArray().put("https://offline.aurora.invalid/maps/${pack.id}/{z}/{x}/{y}.pbf"))
        .put("bounds", JSONArray().put(pack.bounds.west).put(pack.bounds.south).put(pack.bounds.east).put(pack.bounds.north))
        .put("minzoom", 0).put("maxzoom", pack.maxZoom)
    // A layer without a source layer, here only the background, gets no source.
    fun layer(id: String, type: String, sourceLayer: String?, paint: JSONObject) = JSONObject().put("id", id).put("type", type)
        .apply { if (sourceLayer != null) put("source", "offline").put("source-layer", sourceLayer) }.put("paint", paint)
    // Width grows with zoom, 0.5 px at zoom 5 to 12 px at zoom 18; road widening scales it.
    fun width(low: Double, high: Double) = JSONArray("[\"interpolate\",[\"exponential\",1.5],[\"zoom\"],5,$low,18,$high]")
    // Streets draws the negation of this filter, so each street is drawn by exactly one of the two
    // street layers.
    val majorKinds = JSONArray("[\"in\",[\"get\",\"kind\"],[\"literal\",[\"motorway\",\"trunk\",\"primary\",\"secondary\"]]]")
    val layers = JSONArray()
        .put(layer("background", "background", null, JSONObject().put("background-color", background)))
        .put(layer("water", "fill", "water_polygons", JSONObject().put("fill-color", water)))
        .put(layer("streets", "line", "streets", JSONObject().put("line-color", road).put("line-width", width(0.5, 8.0)))
            .put("filter", JSONArray().put("!").put(majorKinds)))
        .put(layer("streets-major", "line", "streets", JSONObject().put("line-color", major).put("line-width", width(1.0, 12.0)))
            .put("filter", majorKinds))
        .put(layer("place-labels", "symbol", "place_labels", JSONObject().put("text-color", label)
            .put("text-halo-color", background).put("text-halo-width", 1.2))
            .put("layout", JSONObject().put("text-field", JSONArray("[\"get\",\"name\"]"))
                .put("text-font", JSONArray().put("Noto Sans Regular")).put("text-size", 13)))
    // Version 8 is the style specification version; the glyph URL serves the label font.
    return JSONObject().put("version", 8).put("name", pack.name)
        .put("glyphs", "https://offline.aurora.invalid/fonts/{fontstack}/{range}.pbf")
        .put("sources", JSONObject().put("offline", source))
        .put("layers", layers).toString()
}
