// Stand-in for org.maplibre.navigation.core.routeprogress.CurrentLegAnnotation (MapLibre
// Navigation), which is not served: the leg annotation values of the geometry segment the user is
// on.
package org.maplibre.navigation.core.routeprogress

import org.maplibre.navigation.core.models.MaxSpeed

data class CurrentLegAnnotation(
    val maxSpeed: MaxSpeed? = null,
)
