/*
 * Holds a typed point of interest and can turn it into a Place.
 */
package io.github.quatetix.maps

data class MapInterest(
    val id: String,
    val kind: InterestKind,
    val name: String,
    val detail: String,
    val point: Point,
) {
    /**
     * Built anew on each read; id and kind are left out.
     */
    val place: Place
        get() = Place(name = name, detail = detail, point = point)
}
