package io.github.quatetix.maps

/**
 * A downloaded offline map pack on the device.
 */
data class OfflinePack(
    val id: String,
    val name: String,
    val file: String,
    val bounds: MapBounds,
    val maxZoom: Int,
    val bytes: Long,
    val source: String,
    val added: Long,
)
