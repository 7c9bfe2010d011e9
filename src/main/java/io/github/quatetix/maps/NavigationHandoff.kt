/*
 * Chooses which guidance position to use: a recent, accurate fix after guidance ends, or the live
 * position during guidance.
 */
package io.github.quatetix.maps

fun endedNavigationPosition(state: GuidanceState, now: Long): Point? {
    val fixed = state.fixTimeMilliseconds
    val accuracy = state.accuracyMeters
    // The fix may be up to 5 s ahead of now or 15 s old, and its accuracy must be finite and at
    // most 50 m.
    return if (!state.active && !state.waiting && fixed != null && accuracy != null && now - fixed in -5_000..15_000 && accuracy.isFinite() && accuracy in 0f..50f) {
        if (state.offRoute) state.rawPosition else state.position
    } else null
}

/**
 * When off route or rerouting, the raw fix is used instead of the stored position.
 */
fun navigationPosition(state: GuidanceState): Point? =
    if (state.offRoute || state.rerouting) state.rawPosition else state.position
