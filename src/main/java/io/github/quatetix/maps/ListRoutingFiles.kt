/*
 * Passes straight through to the store's own list of files.
 */
package io.github.quatetix.maps

import java.io.File

internal fun listRoutingFiles(store: RoutingFiles): List<File> = store.list()
