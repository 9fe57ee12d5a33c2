/*
 * Draws a 16 dp person icon in the given text color; its content description, read by
 * accessibility services, names it as toggling the user list.
 */
package ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelScreenChannelScreenClosure5x1x1x1x1x2(private val textColor: Color) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Default.Person, "Toggle user list", Modifier.size(16.dp), textColor)
    }
}
