/*
 * Callback that stores a window's mention highlight color, given as an ARGB int, keyed by the
 * buffer's storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ChannelWindowChannelWindowClosure1x1x11(
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Int) -> Unit {
    override fun invoke(colorArgb: Int) {
        // The write is launched on IO, so the caller never waits for it to finish.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setMentionHighlightColor(bufferKey.storageId(), colorArgb)
        }
    }
}
