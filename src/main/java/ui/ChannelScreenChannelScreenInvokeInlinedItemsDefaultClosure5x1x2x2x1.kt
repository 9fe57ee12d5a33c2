/*
 * Ignores its argument and always returns null, whatever value is passed.
 */
package ui

object ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x2x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
