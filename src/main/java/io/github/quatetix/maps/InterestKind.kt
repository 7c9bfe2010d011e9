package io.github.quatetix.maps

import org.json.JSONObject

/**
 * Point-of-interest categories: the title shown, the short label drawn on the dot, the dot's colour
 * and the Overpass selectors that interestQuery puts before the bbox.
 */
enum class InterestKind(val title: String, val label: String, val color: String, val selectors: List<String>) {
    /**
     * Cameras are matched only as nodes; the other selectors use nwr, which covers nodes, ways and
     * relations.
     */
    CAMERA("Speed camera", "S", "#D32F2F", listOf("node[\"highway\"=\"speed_camera\"]")),
    FUEL("Fuel", "F", "#EF6C00", listOf("nwr[\"amenity\"=\"fuel\"]")),
    CHARGING("Charging", "C", "#2E7D32", listOf("nwr[\"amenity\"=\"charging_station\"]")),
    PARKING("Parking", "P", "#1565C0", listOf("nwr[\"amenity\"=\"parking\"]")),
    FOOD("Food & drink", "R", "#AD1457", listOf("nwr[\"amenity\"~\"^(restaurant|cafe|fast_food)$\"]")),
    SHOPPING("Shopping", "B", "#6A1B9A", listOf("nwr[\"shop\"~\"^(supermarket|convenience|mall)$\"]")),
    HEALTH("Pharmacy & hospital", "+", "#00838F", listOf("nwr[\"amenity\"~\"^(pharmacy|hospital)$\"]")),
    ATTRACTIONS("Attractions", "A", "#5D4037", listOf("nwr[\"tourism\"~\"^(attraction|museum|viewpoint)$\"]")),
    ;

    companion object {
        /**
         * The categories enabled when no choice has been saved.
         */
        val defaultPois = setOf(FUEL, CHARGING, PARKING)

        /** The category of an OSM element by its tags, or null when it is none of them. */
        fun classify(tags: JSONObject): InterestKind? {
            val amenity = tags.optString("amenity")
            return when {
                // A camera tag wins over any amenity on the same element.
                tags.optString("highway") == "speed_camera" -> CAMERA
                amenity == "fuel" -> FUEL
                amenity == "charging_station" -> CHARGING
                amenity == "parking" -> PARKING
                amenity in setOf("restaurant", "cafe", "fast_food") -> FOOD
                tags.optString("shop") in setOf("supermarket", "convenience", "mall") -> SHOPPING
                amenity in setOf("pharmacy", "hospital") -> HEALTH
                tags.optString("tourism") in setOf("attraction", "museum", "viewpoint") -> ATTRACTIONS
                else -> null
            }
        }
    }
}
