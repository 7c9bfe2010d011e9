// Stand-in for org.maplibre.spatialk.polyline.PolylineEncoding (spatial-k polyline), which is not
// served: a real decoder of Google's encoded polyline format at precision 5 or 6.
package org.maplibre.spatialk.polyline

/** One decoded point, in degrees. */
data class Position(val longitude: Double, val latitude: Double)

object PolylineEncoding {
    /**
     * Decodes an encoded polyline; [precision] is the number of decimal places (5 for Google, 6 for
     * OSRM and Valhalla "polyline6"). Throws IllegalArgumentException on a truncated or malformed
     * string.
     */
    fun decode(encoded: String, precision: Int): List<Position> {
        require(precision in 1..10) { "Unsupported polyline precision $precision" }
        var factor = 1.0
        repeat(precision) { factor *= 10.0 }
        val points = ArrayList<Position>()
        var index = 0
        var lat = 0L
        var lon = 0L
        fun next(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                require(index < encoded.length) { "Truncated polyline" }
                val b = encoded[index++].code - 63
                require(b in 0..63 && shift <= 60) { "Invalid polyline character" }
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
                if (b < 0x20) break
            }
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }
        while (index < encoded.length) {
            lat += next()
            lon += next()
            points += Position(lon / factor, lat / factor)
        }
        return points
    }
}
