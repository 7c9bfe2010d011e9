/*
 * Holds destination text and an optional resolved place.
 */
package io.github.quatetix.maps

data class NavigationDestination(val query: String, val place: Place?)
