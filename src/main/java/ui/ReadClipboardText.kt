package ui

// Read the clipboard as text, on-demand (not reactively observed). Returns null
// if the clipboard data is not a String.
internal suspend fun readClipboardText(): String? {
    val clipboard = java.awt.Toolkit.getDefaultToolkit().systemClipboard
    // getData throws when the clipboard holds no text flavor; callers must handle that.
    val data = clipboard.getData(java.awt.datatransfer.DataFlavor.stringFlavor)
    return data as? String
}
