package io.github.quatetix.maps

/**
 * Progress of the pack currently downloading.
 */
data class OfflineProgress(
    val region: String = "",
    val name: String = "",
    val active: Boolean = false,
    val done: Long = 0,
    val total: Long = 0,
    val message: String? = null,
)
