package ui

// Default contentType for the server list items: always null.
object MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x1 : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
