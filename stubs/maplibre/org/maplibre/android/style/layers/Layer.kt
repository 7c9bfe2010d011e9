// Stand-in for MapLibre's org.maplibre.android.style.layers Layer, BackgroundLayer, FillLayer,
// FillExtrusionLayer, LineLayer, SymbolLayer, CircleLayer, RasterLayer and PropertyValue: each
// layer keeps its source, source-layer, filter and paint/layout properties by their style names.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class Layer internal constructor(val id: String, val sourceId: String) {
    /** Paint and layout values by style name ("line-width"); an Expression for expressions. */
    internal val values = linkedMapOf<String, Any?>()
    private var filterExpression: Expression? = null

    var sourceLayer = ""
    val filter: Expression? get() = filterExpression
    /**
     * Unset, visibility has a null value here; MapLibre reports the default "visible".
     */
    val visibility: PropertyValue<String> get() = property("visibility")

    fun setFilter(filter: Expression) { filterExpression = filter }

    fun setProperties(vararg properties: PropertyValue<*>) = properties.forEach { values[it.name] = it.raw }

    internal fun <T> property(name: String) = PropertyValue<T>(name, values[name])
}

class BackgroundLayer(id: String) : Layer(id, "")

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)

class FillExtrusionLayer(id: String, sourceId: String) : Layer(id, sourceId)

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    fun withFilter(filter: Expression) = apply { setFilter(filter) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    fun withFilter(filter: Expression) = apply { setFilter(filter) }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
}

/** A property by its style name; the value is either a plain value or an Expression. */
class PropertyValue<T>(val name: String, internal val raw: Any?) {
    @Suppress("UNCHECKED_CAST")
    val value: T? get() = if (raw is Expression) null else raw as T?
}
