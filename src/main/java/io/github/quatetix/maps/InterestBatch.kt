/*
 * Records one cached fetch of map interests and decides whether it can answer a later request for
 * an area and set of kinds.
 */
package io.github.quatetix.maps

data class InterestBatch(
    val bounds: MapBounds,
    val kinds: Set<InterestKind>,
    val fetchedAt: Long,
    val entries: List<MapInterest>,
    val truncated: Boolean = false,
    val queryVersion: Int = 2,
) {
    /**
     * The requested area's southwest and northeast corners must both lie inside the fetched
     * bounds, and every selected kind must have been fetched.
     */
    fun covers(area: MapBounds, selected: Set<InterestKind>): Boolean =
        kinds.containsAll(selected) &&
            bounds.contains(Point(area.south, area.west)) &&
            bounds.contains(Point(area.north, area.east))

    // Valid for one day after fetching.
    fun fresh(now: Long): Boolean =
        now >= fetchedAt &&
            now - fetchedAt < 86_400_000L

    /**
     * A truncated batch serves only its exact bounds. A smaller area inside it is refused.
     */
    fun reusable(area: MapBounds, selected: Set<InterestKind>, now: Long): Boolean =
        queryVersion == 2 &&
            covers(area, selected) &&
            fresh(now) &&
            (!truncated || bounds == area)
}
