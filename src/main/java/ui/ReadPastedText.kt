package ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

// Reads the clipboard text with a 2 second timeout. Null means "no text",
// "the read failed" or "the read did not complete in time".
internal suspend fun readPastedText(): String? {
    return try {
        // Caps the wait at 2000 ms; on timeout the result is null rather than an exception. The
        // blocking read runs on its own IO job and only the wait for it suspends here, so a stalled
        // clipboard owner cannot hold the caller past the timeout.
        withTimeoutOrNull(2_000) {
            CoroutineScope(Dispatchers.IO).async { readClipboardText() }.await()
        }
    } catch (e: Exception) {
        null
    }
}
