/*
 * Deletes a tile file while holding the shared RoutingFiles gate; a failed delete throws
 * IllegalStateException.
 */
package io.github.quatetix.maps

import java.io.File

import kotlinx.coroutines.sync.withLock

internal suspend fun deleteRoutingTile(file: File) {
    RoutingFiles.gate.withLock { check(file.delete()) { "Cannot remove this routing tile." } }
}
