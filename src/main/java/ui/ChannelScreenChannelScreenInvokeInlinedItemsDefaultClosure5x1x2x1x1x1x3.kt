/*
 * Returns the possibly null content type of the item at a list index.
 */
package ui

class ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x1x1x1x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
