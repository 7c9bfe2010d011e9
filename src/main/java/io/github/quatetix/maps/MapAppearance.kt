package io.github.quatetix.maps

enum class MapAppearance(val label: String, val detail: String) {
    LIGHT("Light", "Always use a light map"),
    DARK("Dark", "Always use a dark map"),
    AUTOMATIC("Sunrise and sunset", "Light by day, dark after sunset");

    companion object {
        /**
         * Unknown or missing saved names fall back to AUTOMATIC.
         */
        fun saved(value: String?) = entries.firstOrNull { it.name == value } ?: AUTOMATIC
    }
}
