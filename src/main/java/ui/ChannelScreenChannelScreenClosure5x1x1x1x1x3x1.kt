/*
 * Flips the showSettings flag between true and false on each call.
 */
package ui

import androidx.compose.runtime.MutableState

internal class ChannelScreenChannelScreenClosure5x1x1x1x1x3x1(private val showSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSettings.value = !showSettings.value
    }
}
