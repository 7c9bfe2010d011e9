package io.github.quatetix.maps

/** The map style, place search and routing services the app talks to. */
data class Providers(
    val style: String = "https://tiles.openfreemap.org/styles/liberty",
    val search: String = "https://photon.komoot.io/api",
    val routing: String = "https://valhalla1.openstreetmap.de/route",
    val kind: RoutingKind = RoutingKind.VALHALLA,
) {
    /** Refuses any URL that httpsEndpoint refuses, before the providers are used or saved. */
    fun checked() = apply { listOf(style, search, routing).forEach(::httpsEndpoint) }
}
