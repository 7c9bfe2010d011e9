// Stand-in for MapLibre's org.maplibre.android.maps.Style (with Builder and OnStyleLoaded): the
// style model parsed from the style JSON (sources, layers with paint, layout and filter) plus the
// sources and layers added at run time. json stays the document the style was loaded from.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.*
import org.maplibre.android.style.sources.*

class Style internal constructor(val uri: String, val json: String) {
    private val sourceMap = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()

    init {
        val root = JSONObject(json)
        root.optJSONObject("sources")?.let { sources ->
            for (id in sources.keys()) {
                val source = sources.getJSONObject(id)
                // A geojson source whose data is a URL string gets null data here, because
                // optJSONObject returns null for a string. Its layers then match nothing in
                // queryRenderedFeatures, while MapLibre would fetch that URL.
                addSource(when (source.optString("type")) {
                    "geojson" -> GeoJsonSource(id, source.optJSONObject("data")?.toString())
                    else -> Source(id)
                })
            }
        }
        val layers = root.optJSONArray("layers") ?: JSONArray()
        for (index in 0 until layers.length()) {
            val layer = layers.getJSONObject(index)
            val id = layer.getString("id")
            val source = layer.optString("source")
            addLayer(when (layer.getString("type")) {
                "background" -> BackgroundLayer(id)
                "fill" -> FillLayer(id, source)
                "line" -> LineLayer(id, source)
                "symbol" -> SymbolLayer(id, source)
                "circle" -> CircleLayer(id, source)
                "raster" -> RasterLayer(id, source)
                "fill-extrusion" -> FillExtrusionLayer(id, source)
                else -> Layer(id, source)
            }.also { styleLayer ->
                styleLayer.sourceLayer = layer.optString("source-layer")
                layer.opt("filter")?.let { styleLayer.setFilter(Expression.raw(it.toString())) }
                for (group in listOf("layout", "paint")) layer.optJSONObject(group)?.let { values ->
                    for (key in values.keys()) styleLayer.values[key] = when (val value = values.get(key)) {
                        is Number -> value.toFloat()
                        is JSONArray, is JSONObject -> Expression.raw(value.toString())
                        else -> value
                    }
                }
            })
        }
    }

    val layers: List<Layer> get() = layerList.toList()

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    inline fun <reified T : Layer> getLayerAs(id: String): T? = getLayer(id) as? T

    fun getSource(id: String): Source? = sourceMap[id]

    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T

    fun addSource(source: Source) {
        // A duplicate id throws IllegalStateException here and in addLayerAt. MapLibre throws
        // CannotAddSourceException or CannotAddLayerException instead.
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun addLayer(layer: Layer) = addLayerAt(layer, layerList.size)

    fun addLayerBelow(layer: Layer, below: String) =
        addLayerAt(layer, layerList.indexOfFirst { it.id == below }.also { require(it >= 0) { "Could not find layer $below" } })

    private fun addLayerAt(layer: Layer, index: Int) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList.add(index, layer)
    }

    /** Nothing is drawn, so nothing keeps the image; the caller may recycle its bitmap. */
    fun addImage(name: String, image: Bitmap) {}

    class Builder {
        internal var uri: String? = null
        internal var json: String? = null

        fun fromUri(uri: String) = apply { this.uri = uri }

        fun fromJson(json: String) = apply { this.json = json }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
