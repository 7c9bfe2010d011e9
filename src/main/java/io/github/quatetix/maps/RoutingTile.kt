package io.github.quatetix.maps

/** One offline routing extract; coordinates are its south-west corner. */
data class RoutingTile(val name: String, val west: Int, val south: Int) {
    /**
     * The span is always five degrees, so a tile at west 10, south 45 reads "10° to 15° E · 45° to
     * 50° N".
     */
    val label get() = "$west° to ${west + 5}° E · $south° to ${south + 5}° N"
}
