/*
 * Draws a plain 10 by 2 dp bar filled with the given text color, a short horizontal line with no
 * icon or content description.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelScreenChannelScreenClosure5x1x1x1x1x6(private val textColor: Color) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(Modifier.size(10.dp, 2.dp).background(textColor))
    }
}
