/*
 * Gives the first visible list item's index, or null if none is visible.
 */
package ui

import androidx.compose.foundation.lazy.LazyListState

internal class ChannelScreenChannelScreenClosure1x1x1(private val listState: LazyListState) : () -> Int? {
    override fun invoke(): Int? =
        listState.layoutInfo.visibleItemsInfo.firstOrNull()?.index
}
