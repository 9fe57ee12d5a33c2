package ui

/** Click action that joins and opens the trimmed channel input. */
internal class MainScreenServerCardClosure1x1x2x1x1(
    private val onJoinAndOpen: (String) -> Unit,
    private val channelInput: String
) : () -> Unit {
    /**
     * Trims whitespace so " #room " is joined as "#room"; blank input is ignored downstream.
     */
    override fun invoke() { onJoinAndOpen(channelInput.trim()) }
}
