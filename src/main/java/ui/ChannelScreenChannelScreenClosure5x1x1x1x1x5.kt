/*
 * Minimizes the window by setting its state's isMinimized flag to true.
 */
package ui

import androidx.compose.ui.window.WindowState

internal class ChannelScreenChannelScreenClosure5x1x1x1x1x5(private val windowState: WindowState) : () -> Unit {
    override fun invoke() {
        windowState.isMinimized = true
    }
}
