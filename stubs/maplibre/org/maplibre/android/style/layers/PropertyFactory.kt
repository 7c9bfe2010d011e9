// Stand-in for MapLibre's org.maplibre.android.style.layers.PropertyFactory: the property
// constructors the app calls, each giving a PropertyValue under the property's style name.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Each factory wraps its value, unchecked, in a plain PropertyValue under the style name, where
 * MapLibre returns PaintPropertyValue or LayoutPropertyValue. Only the overloads shown exist, so
 * MapLibre's color-int overloads such as fillColor(Int) are missing.
 */
object PropertyFactory {
    private fun <T> p(name: String, value: Any) = PropertyValue<T>(name, value)

    @JvmStatic fun visibility(value: String) = p<String>("visibility", value)
    @JvmStatic fun backgroundColor(value: String) = p<String>("background-color", value)
    @JvmStatic fun fillColor(value: String) = p<String>("fill-color", value)
    @JvmStatic fun fillOutlineColor(value: String) = p<String>("fill-outline-color", value)
    @JvmStatic fun lineColor(value: String) = p<String>("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = p<Float>("line-width", value)
    @JvmStatic fun lineWidth(expression: Expression) = p<Expression>("line-width", expression)
    @JvmStatic fun lineGapWidth(value: Float) = p<Float>("line-gap-width", value)
    @JvmStatic fun lineGapWidth(expression: Expression) = p<Expression>("line-gap-width", expression)
    @JvmStatic fun lineOpacity(value: Float) = p<Float>("line-opacity", value)
    @JvmStatic fun circleColor(value: String) = p<String>("circle-color", value)
    @JvmStatic fun circleColor(expression: Expression) = p<Expression>("circle-color", expression)
    @JvmStatic fun circleRadius(value: Float) = p<Float>("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = p<String>("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = p<Float>("circle-stroke-width", value)
    @JvmStatic fun iconImage(value: String) = p<String>("icon-image", value)
    @JvmStatic fun iconSize(value: Float) = p<Float>("icon-size", value)
    @JvmStatic fun iconOpacity(value: Float) = p<Float>("icon-opacity", value)
    @JvmStatic fun iconRotate(expression: Expression) = p<Expression>("icon-rotate", expression)
    @JvmStatic fun iconRotationAlignment(value: String) = p<String>("icon-rotation-alignment", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = p<Boolean>("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = p<Boolean>("icon-ignore-placement", value)
    @JvmStatic fun textField(expression: Expression) = p<Expression>("text-field", expression)
    @JvmStatic fun textFont(value: Array<String>) = p<Array<String>>("text-font", value)
    @JvmStatic fun textSize(value: Float) = p<Float>("text-size", value)
    @JvmStatic fun textColor(value: String) = p<String>("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = p<String>("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = p<Float>("text-halo-width", value)
    @JvmStatic fun textAllowOverlap(value: Boolean) = p<Boolean>("text-allow-overlap", value)
    @JvmStatic fun textIgnorePlacement(value: Boolean) = p<Boolean>("text-ignore-placement", value)
    @JvmStatic fun rasterFadeDuration(value: Float) = p<Float>("raster-fade-duration", value)
}
