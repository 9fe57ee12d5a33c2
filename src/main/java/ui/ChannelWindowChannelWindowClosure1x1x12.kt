/*
 * Callback that stores whether image previews are shown for one window, keyed by the buffer's
 * storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ChannelWindowChannelWindowClosure1x1x12(
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        // Each call launches its own IO coroutine, so rapid toggles give separate writes whose
        // order the code does not fix.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setShowImagePreviews(bufferKey.storageId(), show)
        }
    }
}
