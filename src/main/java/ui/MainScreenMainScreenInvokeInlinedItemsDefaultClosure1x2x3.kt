/*
 * Lazy-list content-type provider: applies contentType to the item at the given index.
 */
package ui

class MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
