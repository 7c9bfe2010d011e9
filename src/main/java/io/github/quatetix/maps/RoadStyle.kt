/*
 * Multiplies road line widths in a MapLibre style by 1.5. widenBuiltInRoads reads the style's JSON
 * and picks line layers from the "transportation" or "streets" source layers, skipping ids that
 * contain rail, ferry or path. It passes each layer's line-width and line-gap-width through
 * widerRoadWidth, which rewrites numbers, legacy zoom functions and expressions recursively. The
 * result is then set on the live LineLayer, either as a float or as a raw expression.
 */
package io.github.quatetix.maps

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory

/**
 * Numbers are multiplied directly, so 2 becomes 3.0. A legacy function with a "property" key is
 * returned unchanged. Any other array is wrapped as ["*", value, 1.5], and all other types pass
 * through.
 */
fun widerRoadWidth(value: Any): Any =
    when (value) {
        is Number -> value.toDouble() * 1.5
        // Legacy zoom functions ({"base", "stops"}) become an exponential zoom interpolation.
        is JSONObject -> value.optJSONArray("stops")?.takeIf { !value.has("property") }?.let { stops ->
            val result = JSONArray()
                .put("interpolate")
                .put(JSONArray().put("exponential").put(value.optDouble("base", 1.0)))
                .put(JSONArray().put("zoom"))
            // Each stop [zoom, width] keeps its zoom and widens its width, so
            // {"base":1.2,"stops":[[10,2]]} becomes
            // ["interpolate",["exponential",1.2],["zoom"],10,3.0].
            for (i in 0 until stops.length()) {
                val stop = stops.getJSONArray(i)
                result.put(stop.get(0))
                result.put(widerRoadWidth(stop.get(1)))
            }
            result
        } ?: value
        is JSONArray ->
            when (value.optString(0)) {
                "interpolate", "interpolate-hcl", "interpolate-lab" -> {
                    // Parsing the text again gives a deep copy, so the edits leave the passed
                    // array untouched.
                    val result = JSONArray(value.toString())
                    // The layout is [op, type, input, stop, output, ...], so outputs sit at 4, 6
                    // and onward.
                    for (i in 4 until result.length() step 2) result.put(i, widerRoadWidth(result.get(i)))
                    result
                }
                "step" -> {
                    val result = JSONArray(value.toString())
                    // Step outputs begin at index 2 and repeat at every second element.
                    result.put(2, widerRoadWidth(result.get(2)))
                    for (i in 4 until result.length() step 2) result.put(i, widerRoadWidth(result.get(i)))
                    result
                }
                else -> JSONArray().put("*").put(value).put(1.5)
            }
        else -> value
    }

/** Widens the line-width and line-gap-width of the style's road line layers. */
fun Style.widenBuiltInRoads(style: Style = this) {
    // The layers come from the style's JSON text; the matching live layer is looked up later by
    // id.
    val layers = JSONObject(style.json).getJSONArray("layers")
    for (index in 0 until layers.length()) {
        val layer = layers.getJSONObject(index)
        val road = layer.optString("type") == "line" && layer.optString("source-layer") in setOf("transportation", "streets")
        if (!road) continue
        val layerId = layer.getString("id")
        if (
            layerId.contains("rail", ignoreCase = true) ||
            layerId.contains("ferry", ignoreCase = true) ||
            layerId.contains("path", ignoreCase = true)
        ) {
            continue
        }
        val paint = layer.optJSONObject("paint") ?: continue
        val lineWidth = paint.opt("line-width") ?: continue
        val widened = widerRoadWidth(lineWidth)
        val styleLayer = style.getLayerAs<LineLayer>(layerId) ?: continue
        // Any other result, such as an unchanged data-driven function, leaves the width as it is.
        when (widened) {
            is Number -> styleLayer.setProperties(PropertyFactory.lineWidth(widened.toFloat()))
            is JSONArray -> styleLayer.setProperties(PropertyFactory.lineWidth(Expression.raw(widened.toString())))
        }
        // The gap width is only widened when the layer has a line-width and exists in the live
        // style.
        layer.optJSONObject("paint")?.opt("line-gap-width")?.let { source ->
            when (val widenedGap = widerRoadWidth(source)) {
                is Number -> styleLayer.setProperties(PropertyFactory.lineGapWidth(widenedGap.toFloat()))
                is JSONArray -> styleLayer.setProperties(PropertyFactory.lineGapWidth(Expression.raw(widenedGap.toString())))
            }
        }
    }
}
