/*
 * Closes one captured buffer by assigning the open-buffer set without its key; a key that is not
 * open changes nothing.
 */
import androidx.compose.runtime.MutableState
import data.BufferKey

class ComposableSingletonsMainKtClosure1x4x2x1(
    private val bufferKey           : BufferKey,
    private val openBuffersState : MutableState<Set<BufferKey>>,
) : () -> Unit {
    override fun invoke() {
        openBuffersState.value = openBuffersState.value - bufferKey
    }
}
