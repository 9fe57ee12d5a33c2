/*
 * Callback that stores a window's text color as a mIRC palette index, keyed by the buffer's
 * storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ChannelWindowChannelWindowClosure1x1x7(
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Each call starts a separate IO coroutine, so the code does not fix the order in which
        // quick successive writes land.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setTextColorMircIndex(bufferKey.storageId(), index)
        }
    }
}
