/*
 * Switches a MapLibre style to an aerial-imagery view and filters the style's own
 * point-of-interest symbols. addSatelliteLayer adds a raster source and layer from the tile URL
 * template and places the layer above the leading background layers. It then thins the
 * transportation lines and hides fills, extrusions and other rasters so the photo shows through.
 * configureNativePoiLayer combines a symbol layer's existing filter with a subclass membership
 * test, and hides the layer when nothing is selected.
 */
package io.github.quatetix.maps

import org.json.JSONArray
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

// Aerial imagery: Sentinel-2 cloudless basemap by EOX IT Services GmbH.
const val SATELLITE_CREDIT =
    "EOxCloudless — EOX IT Services GmbH · Contains modified Copernicus Sentinel data 2025"
const val SATELLITE_LICENSE = "https://cloudless.eox.at/documentation/license"
/**
 * MapLibre fills the {z}, {y} and {x} placeholders for each requested tile.
 */
const val SATELLITE_TILES =
    "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless-2025_3857/default/GoogleMapsCompatible/{z}/{y}/{x}.jpg"

/**
 * Adds aerial imagery right above the style's background, thins the
 * transportation lines drawn over it and hides fill, fill-extrusion and
 * other raster layers.
 */
fun Style.addSatelliteLayer(style: Style = this) {
    // Tiles are fetched only for zooms 0 to 14, and the map scales the highest available tiles
    // when zoomed further in.
    val tileSet = TileSet("2.2.0", SATELLITE_TILES).apply {
        minZoom = 0f
        maxZoom = 14f
        setAttribution(
            "<a href=\"https://cloudless.eox.at\">EOxCloudless</a> by EOX IT " +
                "Services GmbH (Contains modified Copernicus Sentinel data 2025)" +
                " · <a href=\"https://creativecommons.org/licenses/by-nc-sa/4.0/\">" +
                "CC BY-NC-SA 4.0</a>",
        )
    }
    // The source and layer ids are fixed, so this can run only once per style, and 256 is the tile
    // size in pixels.
    style.addSource(RasterSource("aurora-satellite", tileSet, 256))
    val imagery = RasterLayer("aurora-satellite-imagery", "aurora-satellite")
        .withProperties(PropertyFactory.rasterFadeDuration(200f))
    // Above the background layers, below everything else.
    style.layers.firstOrNull { it !is BackgroundLayer }?.let {
        // For layers [background, water, roads], the imagery goes below water. If the style has no
        // layers, or only background layers, it is appended on top.
        style.addLayerBelow(imagery, it.id)
    } ?: style.addLayer(imagery)

    // Hide road casings and draw the remaining transportation lines thin and translucent.
    style.layers.filterIsInstance<LineLayer>()
        .filter { it.sourceLayer == "transportation" }
        .forEach { layer ->
            if (layer.id.contains("casing", ignoreCase = true)) {
                // Casings are the outlines drawn around roads, and hiding them leaves a single
                // thin stroke over the photo.
                layer.setProperties(PropertyFactory.visibility("none"))
            } else {
                // A layer counts as major when its id contains any of these words, ignoring case,
                // for example "road_primary".
                val major = listOf("motorway", "trunk", "primary", "major")
                    .any { key -> layer.id.contains(key, ignoreCase = true) }
                // Width is interpolated linearly between zoom stops and held at the end values
                // outside them. A major line at zoom 12 is 0.6 + (1.2 - 0.6) * 0.5 = 0.9, and
                // below zoom 10 it stays 0.6.
                val width = if (major) {
                    "[\"interpolate\",[\"linear\"],[\"zoom\"],10,0.6,14,1.2,18,2.5]"
                } else {
                    "[\"interpolate\",[\"linear\"],[\"zoom\"],10,0.25,14,0.55,18,1.5]"
                }
                // A gap width of 0 collapses any double line into one stroke. Major roads are
                // drawn gold and others white, both at 70% opacity.
                layer.setProperties(
                    PropertyFactory.lineWidth(Expression.raw(width)),
                    PropertyFactory.lineGapWidth(0f),
                    PropertyFactory.lineOpacity(0.7f),
                    PropertyFactory.lineColor(
                        if (major) "#F3D58D"
                        else "#FFFFFF",
                    ),
                )
            }
        }
    // Fill, fill-extrusion and other raster layers would paint over the photo.
    style.layers.filter {
        // The imagery is itself a RasterLayer, so its id is excluded or the photo would be hidden
        // as well. Background layers stay visible beneath it.
        it is FillLayer || it is FillExtrusionLayer ||
            (it is RasterLayer && it.id != imagery.id)
    }.forEach { it.setProperties(PropertyFactory.visibility("none")) }
}

/**
 * Limits a symbol layer to the subclasses derived from kinds, and shows it only when enabled and
 * at least one subclass results.
 */
fun configureNativePoiLayer(
    layer: SymbolLayer,
    original: Expression?,
    kinds: Set<InterestKind>,
    enabled: Boolean,
) {
    val subclasses = nativePoiSubclasses(kinds)
    // The "literal" wrapper keeps the JSON array from being read as an expression. An empty array
    // matches no feature.
    val selected = Expression.raw(
        "[\"in\",[\"get\",\"subclass\"],[\"literal\"," +
            JSONArray(subclasses) + "]]",
    )
    // Combining with original rather than the layer's current filter means repeated calls with the
    // same original replace the previous selection instead of stacking on it.
    layer.setFilter(original?.let { Expression.all(it, selected) } ?: selected)
    layer.setProperties(
        PropertyFactory.visibility(if (enabled && subclasses.isNotEmpty()) "visible" else "none"),
    )
}
