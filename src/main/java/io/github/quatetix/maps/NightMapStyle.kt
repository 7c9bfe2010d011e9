/*
 * Recolours the map's built-in style for night use without replacing it. nightMapPaint inspects
 * one layer entry from the style JSON and returns a small paint object of replacement colours, or
 * null to leave the layer alone. improveBuiltInNightMap parses the loaded style's JSON, feeds
 * every layer entry through nightMapPaint and copies the returned colours onto the matching live
 * layer object. The style must already be loaded, since both its JSON and its live layers are read
 * from it.
 */
package io.github.quatetix.maps

import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.backgroundColor
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOutlineColor
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloWidth
import org.maplibre.android.style.layers.SymbolLayer

internal fun nightMapPaint(layer: JSONObject): JSONObject? {
    val type = layer.optString("type")
    val sourceLayer = layer.optString("source-layer")
    val id = layer.optString("id")
    // The first matching branch wins. Anything unmatched, including rail lines and symbol layers
    // from other source layers, yields null and keeps its original paint.
    return when {
        type == "background" -> paint("background-color", NightMapColors.BACKGROUND)
        type == "fill" && sourceLayer == "water" -> paint("fill-color", NightMapColors.WATER)
        type == "fill" && sourceLayer == "landcover" -> paint("fill-color", NightMapColors.LAND)
        // The park test is case-sensitive, unlike the road tests below.
        type == "fill" && sourceLayer == "landuse" -> paint("fill-color", if ("park" in id) NightMapColors.LAND else NightMapColors.URBAN)
        type == "fill" && sourceLayer == "building" -> paint("fill-color", NightMapColors.BUILDING).put("fill-outline-color", "#53677D")
        type == "line" && sourceLayer == "transportation" && !id.contains("rail", ignoreCase = true) -> paint(
            "line-color",
            when {
                // Casing is tested first, so an id such as road_motorway_casing gets CASING, not
                // MOTORWAY.
                id.contains("casing", ignoreCase = true) -> NightMapColors.CASING
                id.contains("motorway", ignoreCase = true) -> NightMapColors.MOTORWAY
                id.contains("major", ignoreCase = true) || id.contains("primary", ignoreCase = true) ||
                    id.contains("trunk", ignoreCase = true) -> NightMapColors.MAJOR
                id.contains("path", ignoreCase = true) || id.contains("ferry", ignoreCase = true) -> "#7F9F97"
                else -> NightMapColors.ROAD
            },
        )
        // Only labels with a text-field are recoloured; an icon-only symbol layer returns null.
        type == "symbol" && sourceLayer in setOf(
            "transportation_name", "place", "water_name", "waterway", "park") ->
            if (layer.optJSONObject("layout")?.has("text-field") == true) {
                paint("text-color", NightMapColors.LABEL).put("text-halo-color", NightMapColors.BACKGROUND)
                    .put("text-halo-width", 1.3)
            } else null
        else -> null
    }
}

private fun paint(key: String, value: String): JSONObject = JSONObject().put(key, value)

internal fun Style.improveBuiltInNightMap(style: Style = this) {
    val layers = JSONObject(style.json).getJSONArray("layers")
    for (index in 0 until layers.length()) {
        val source = layers.getJSONObject(index)
        // Live layers are looked up by the JSON id, and entries with no override or no live
        // counterpart are skipped.
        val paint = nightMapPaint(source) ?: continue
        val styleLayer = style.getLayer(source.getString("id")) ?: continue
        // The live layer's class decides which keys are read from paint. The symbol halo width is
        // set directly here rather than taken from the JSON.
        when (styleLayer) {
            is BackgroundLayer -> styleLayer.setProperties(backgroundColor(paint.getString("background-color")))
            is FillLayer -> {
                styleLayer.setProperties(fillColor(paint.getString("fill-color")))
                if (paint.has("fill-outline-color")) styleLayer.setProperties(
                    fillOutlineColor(paint.getString("fill-outline-color")))
            }
            is LineLayer -> styleLayer.setProperties(lineColor(paint.getString("line-color")))
            is SymbolLayer -> styleLayer.setProperties(
                textColor(paint.getString("text-color")),
                textHaloColor(paint.getString("text-halo-color")),
                textHaloWidth(1.3f),
            )
        }
    }
}
