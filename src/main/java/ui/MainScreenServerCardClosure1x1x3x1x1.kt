package ui

/** Click action that reopens the window of an already opened channel. */
internal class MainScreenServerCardClosure1x1x3x1x1(
    private val onReopenWindow: (String) -> Unit,
    private val ch: String
) : () -> Unit {
    /**
     * Rejoins the channel when connected, then opens its window.
     */
    override fun invoke() { onReopenWindow(ch) }
}
