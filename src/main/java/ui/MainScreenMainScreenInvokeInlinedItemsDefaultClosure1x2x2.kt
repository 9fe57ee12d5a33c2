package ui

/** Lazy-list key provider: maps an index to the key of the item at that index. */
class MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x2(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when the index is outside items; keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
