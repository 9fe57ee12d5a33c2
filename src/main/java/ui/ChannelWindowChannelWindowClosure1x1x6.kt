/*
 * Callback that stores a window's alpha value, keyed by the buffer's storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ChannelWindowChannelWindowClosure1x1x6(
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Float) -> Unit {
    override fun invoke(alpha: Float) {
        // The write is launched on the IO dispatcher, so invoke returns at once without waiting
        // for it.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setAlpha(bufferKey.storageId(), alpha)
        }
    }
}
