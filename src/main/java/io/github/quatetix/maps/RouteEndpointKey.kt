/*
 * Casts the index to a Number, looks up that place, and returns key applied to it.
 */
package io.github.quatetix.maps

class RouteEndpointKey(val key: Function1<Any, Any>, val items: List<Place>) : Function1<Any, Any?> {
    override fun invoke(index: Any): Any? {
        val item = items[(index as Number).toInt()]
        return key.invoke(item)
    }
}
