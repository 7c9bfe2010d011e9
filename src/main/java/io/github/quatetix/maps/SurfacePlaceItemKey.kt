/*
 * Adapts a two-argument key function to a per-index key lookup over items.
 */
package io.github.quatetix.maps

class SurfacePlaceItemKey(
	private val key: (Int, Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(index, items[index])
	}
}
