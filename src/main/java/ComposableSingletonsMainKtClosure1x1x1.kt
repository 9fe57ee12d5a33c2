import androidx.compose.runtime.MutableState
import data.BufferKey
import irc.ConnectionManager
import kotlinx.coroutines.CoroutineScope

// Opens a buffer for every new query buffer announced by the connection manager.
class ComposableSingletonsMainKtClosure1x1x1(
    private val openBuffersState: MutableState<Set<BufferKey>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends for as long as the flow keeps emitting; cancelling the scope is what stops the
     * collection.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Set union means a key that is already open is not added a second time.
        ConnectionManager.newQueryBuffers.collect { key ->
            openBuffersState.value = openBuffersState.value + key
        }
    }
}
