package io.github.quatetix.maps

import org.maplibre.android.MapLibre

/**
 * Hands MapConnectionLeases a callback that forwards its value to MapLibre.setConnected.
 */
internal val offlineMapConnections = MapConnectionLeases { MapLibre.setConnected(it) }
