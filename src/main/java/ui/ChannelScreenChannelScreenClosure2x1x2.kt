/*
 * On each emitted item count, scrolls the list to item 0 if the count is positive and
 * stickToBottom holds; otherwise does nothing.
 */
package ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelScreenChannelScreenClosure2x1x2(
    private val listState: LazyListState,
    private val stickToBottom: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0 && stickToBottom.value) listState.scrollToItem(0)
    }
}
