package ui

/** Default content type for list items: none. */
object ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x1x1x1x1 : (Any?) -> Nothing? {
    /**
     * Returning null for every item means no item gets a content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
