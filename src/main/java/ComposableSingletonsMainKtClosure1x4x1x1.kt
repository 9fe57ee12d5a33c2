/*
 * Adds the given buffer key to the shared open-buffer set by assigning a new set; a duplicate key
 * changes nothing.
 */
import androidx.compose.runtime.MutableState
import data.BufferKey

class ComposableSingletonsMainKtClosure1x4x1x1(
    private val openBuffersState: MutableState<Set<BufferKey>>,
) : (BufferKey) -> Unit {
    override fun invoke(newKey: BufferKey) {
        openBuffersState.value = openBuffersState.value + newKey
    }
}
