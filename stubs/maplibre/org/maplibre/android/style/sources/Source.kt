// Stand-in for MapLibre's org.maplibre.android.style.sources Source, GeoJsonSource, RasterSource
// and TileSet: sources keep their id, a GeoJSON source its GeoJSON text.
package org.maplibre.android.style.sources

open class Source internal constructor(val id: String)

class GeoJsonSource(id: String, geoJson: String? = null) : Source(id) {
    private var data = geoJson

    /** The GeoJSON text last set (null for none). */
    val geoJson: String? get() = data

    fun setGeoJson(json: String) { data = json }
}

/** Nothing is drawn, so no tiles are fetched: the tile set and tile size are not kept. */
class RasterSource(id: String, tileSet: TileSet, tileSize: Int) : Source(id)

class TileSet(tilejson: String, vararg tiles: String) {
    var minZoom = 0f
    var maxZoom = 22f

    /**
     * Dropped here; MapLibre's TileSet keeps the attribution.
     */
    fun setAttribution(attribution: String) {}
}
