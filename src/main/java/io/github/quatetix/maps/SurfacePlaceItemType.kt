package io.github.quatetix.maps

class SurfacePlaceItemType(
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * The list read makes an out-of-range index throw, as the key lookup does.
	 */
	override fun invoke(index: Int): Any? {
		// All items share the same (null) content type
		items[index]
		return null
	}
}
