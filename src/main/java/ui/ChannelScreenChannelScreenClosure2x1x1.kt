/*
 * Gives the total item count the list's current layout reports.
 */
package ui

import androidx.compose.foundation.lazy.LazyListState

internal class ChannelScreenChannelScreenClosure2x1x1(private val listState: LazyListState) : () -> Int {
    override fun invoke(): Int = listState.layoutInfo.totalItemsCount
}
