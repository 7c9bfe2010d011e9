/*
 * Callable wrapper that forwards the bounds, the kind set and the provider to the interest
 * network's load.
 */
package io.github.quatetix.maps

internal class InterestLookup(private val network: InterestNetwork) {
    suspend operator fun invoke(bounds: MapBounds, kinds: Set<InterestKind>, provider: String) =
        network.load(bounds, kinds, provider)
}
