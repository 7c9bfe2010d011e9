/*
 * Turns a numeric index into items[index] and returns contentType applied to that place.
 */
package io.github.quatetix.maps

class RouteEndpointContentType(val contentType: Function1<Any, Any?>, val items: List<Place>) : Function1<Any, Any?> {
    override fun invoke(index: Any): Any? {
        val item = items[(index as Number).toInt()]
        return contentType.invoke(item)
    }
}
