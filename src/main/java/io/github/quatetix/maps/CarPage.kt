/*
 * Names the pages a car screen can show, each mapped to a template.
 */
package io.github.quatetix.maps

enum class CarPage { HOME, SEARCH, SAVED, RECENT, PREVIEW, ROUTES }
