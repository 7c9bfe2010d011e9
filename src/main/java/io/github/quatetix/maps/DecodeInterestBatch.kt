/*
 * Turns a cached string into an InterestBatch, or null, by handing it straight to decodeInterests.
 */
package io.github.quatetix.maps

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.decodeInterestBatch(cache: String): InterestBatch? {
    return decodeInterests(cache)
}
