package io.github.quatetix.maps

/**
 * One offline region from the pack index. [parent] is the parent region id.
 */
data class OfflineRegion(
    val id: String,
    val name: String,
    val parent: String,
    val url: String,
)
