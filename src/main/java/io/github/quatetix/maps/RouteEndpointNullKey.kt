/*
 * Ignores its argument and always returns null for any index.
 */
package io.github.quatetix.maps

object RouteEndpointNullKey : Function1<Any?, Void?> {
    override fun invoke(index: Any?): Void? = null
}
