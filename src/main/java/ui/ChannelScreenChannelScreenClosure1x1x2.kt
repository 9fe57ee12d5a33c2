package ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelScreenChannelScreenClosure1x1x2(
    private val stickToBottom: MutableState<Boolean>,
) : FlowCollector<Int?> {
    // Stay stuck to the bottom while item 0 or 1 is the first visible one.
    override suspend fun emit(value: Int?) {
        // A null index means nothing is visible, so an empty list still counts as stuck to the
        // bottom.
        stickToBottom.value = value == null || value <= 1
    }
}
