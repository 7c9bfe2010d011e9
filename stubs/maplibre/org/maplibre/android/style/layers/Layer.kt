// Stand-in for MapLibre's org.maplibre.android.style.layers Layer, BackgroundLayer, FillLayer,
// FillExtrusionLayer, LineLayer, SymbolLayer, CircleLayer, RasterLayer and PropertyValue: each
// layer keeps its source, source-layer, filter and paint/layout properties by their style names.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class Layer internal constructor(val id: String, internal val type: String, val sourceId: String) {
    /** Paint and layout values by style name ("line-width"); an Expression for expressions. */
    internal val values = linkedMapOf<String, Any?>()
    private var filterExpression: Expression? = null

    var sourceLayer = ""
    val filter: Expression? get() = filterExpression
    val visibility: PropertyValue<String> get() = property("visibility")

    fun setFilter(filter: Expression) { filterExpression = filter }

    fun setProperties(vararg properties: PropertyValue<*>) = properties.forEach { values[it.name] = it.raw }

    internal fun <T> property(name: String) = PropertyValue<T>(name, values[name])
}

class BackgroundLayer(id: String) : Layer(id, "background", "") {
    val backgroundColor: PropertyValue<String> get() = property("background-color")
}

class FillLayer(id: String, sourceId: String) : Layer(id, "fill", sourceId) {
    val fillColor: PropertyValue<String> get() = property("fill-color")
    val fillOutlineColor: PropertyValue<String> get() = property("fill-outline-color")
}

class FillExtrusionLayer(id: String, sourceId: String) : Layer(id, "fill-extrusion", sourceId)

class LineLayer(id: String, sourceId: String) : Layer(id, "line", sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    val lineColor: PropertyValue<String> get() = property("line-color")
    val lineWidth: PropertyValue<Float> get() = property("line-width")
    val lineGapWidth: PropertyValue<Float> get() = property("line-gap-width")
    val lineOpacity: PropertyValue<Float> get() = property("line-opacity")
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, "symbol", sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    fun withFilter(filter: Expression) = apply { setFilter(filter) }
    val textColor: PropertyValue<String> get() = property("text-color")
    val textHaloColor: PropertyValue<String> get() = property("text-halo-color")
    val textHaloWidth: PropertyValue<Float> get() = property("text-halo-width")
    val iconOpacity: PropertyValue<Float> get() = property("icon-opacity")
}

class CircleLayer(id: String, sourceId: String) : Layer(id, "circle", sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    fun withFilter(filter: Expression) = apply { setFilter(filter) }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, "raster", sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

/** A property by its style name; the value is either a plain value or an Expression. */
class PropertyValue<T>(val name: String, internal val raw: Any?) {
    val isExpression get() = raw is Expression
    val expression: Expression? get() = raw as? Expression

    @Suppress("UNCHECKED_CAST")
    val value: T? get() = if (raw is Expression) null else raw as T?

    override fun toString() = "$name: ${(raw as? Array<*>)?.toList() ?: raw}"
}
