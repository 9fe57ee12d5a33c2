/*
 * Turns an index into a key by applying key to items[index].
 */
package ui

class ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x2x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
