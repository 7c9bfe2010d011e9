/*
 * Deletes the staged import file held in the shared reference, and yields null when the reference
 * is empty.
 */
package io.github.quatetix.maps

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteTemporaryImport(temporary: Ref.ObjectRef<java.io.File?>): Boolean? =
    temporary.element?.delete()
