package ui

import kotlinx.coroutines.withTimeoutOrNull

// Reads the clipboard text with a 2 second timeout. Null means "no text",
// "the read failed" or "the read did not complete in time".
internal suspend fun readPastedText(): String? {
    return try {
        // Caps the wait at 2000 ms; on timeout the result is null rather than an exception.
        withTimeoutOrNull(2_000) {
            readClipboardText()
        }
    } catch (e: Exception) {
        null
    }
}
