/*
 * Returns the key of the item at an index; bad indices throw.
 */
package ui

class ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x1x1x1x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
