package io.github.quatetix.maps

// Advances to the next leg once a fresh, accurate fix lies near the current
// leg's endpoint and little of the leg remains.
internal fun nextLegAfterStop(
    leg: Int,
    legs: Int,
    remaining: Double,
    endpoint: Point,
    raw: Point?,
    accuracy: Float?,
    fixTime: Long?,
    now: Long,
): Int? {
    // Only a leg that is not the last can advance, and a missing, non-finite or inaccurate fix
    // gives no answer.
    if (legs < 2 || leg !in 0 until legs - 1 || !remaining.isFinite() ||
        remaining !in 0.0..35.0 || raw == null ||
        accuracy?.isFinite() != true || accuracy !in 0f..25f || fixTime == null
    ) return null
    val age = now - fixTime
    // Allows a fix up to 5 s ahead of now, for clock skew, and up to 15 s old.
    if (age !in -5_000L..15_000L) return null
    // The fix itself must lie within 35 m of the leg's endpoint, not only the remaining distance.
    if (metersBetween(raw, endpoint) > 35.0) return null
    return leg + 1
}
