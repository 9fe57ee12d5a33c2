/*
 * Turns an index into a content type by applying contentType to items[index]; the result may be
 * null.
 */
package ui

class ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x2x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
