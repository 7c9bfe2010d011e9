/*
 * Deletes the tile on the IO dispatcher, and bumps revision only when the delete succeeds. Any
 * exception's message goes to message, and working is cleared on every exit.
 */
package io.github.quatetix.maps

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRoutingTileAndRefresh(
    file: File,
    revision: MutableIntState,
    message: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { deleteRoutingTile(file) }
        revision.intValue = revision.intValue + 1
    } catch (exception: Exception) {
        message.value = exception.message
    } finally {
        working.value = false
    }
}
