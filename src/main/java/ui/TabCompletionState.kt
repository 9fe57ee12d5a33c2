package ui

/**
 * State for Tab completion cycling.
 */
data class TabCompletionState(
    val wordStart: Int,         // start of original word being completed
    val matches: List<String>,  // all completion candidates
    val index: Int,             // current match index
    val textAfter: String,      // full text after last completion
    val cursorAfter: Int,       // cursor position after last completion
)
