/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package io.github.quatetix.maps

object RouteEndpointNullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
