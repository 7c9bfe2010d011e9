package io.github.quatetix.maps

/** Travel mode → its router path. */
enum class Travel(val label: String, val path: String) {
    /**
     * The path is the router's own mode name, so it must keep matching what the router expects.
     */
    CAR("Drive", "car"),
    FOOT("Walk", "foot"),
    BIKE("Cycle", "bike"),
}
