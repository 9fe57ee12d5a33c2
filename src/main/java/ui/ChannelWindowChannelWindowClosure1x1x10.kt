/*
 * Callback that stores whether nick colors are enabled for one window, keyed by the buffer's
 * storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ChannelWindowChannelWindowClosure1x1x10(
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The write runs on the IO dispatcher, so invoke returns before the write finishes.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setNickColorsEnabled(bufferKey.storageId(), enabled)
        }
    }
}
