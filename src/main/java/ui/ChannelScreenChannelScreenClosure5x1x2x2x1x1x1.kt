/*
 * Stores the captured user into contextMenuUser when invoked; composables reading that state then
 * recompose with the new value.
 */
package ui

import androidx.compose.runtime.MutableState

import data.ChannelUser

internal class ChannelScreenChannelScreenClosure5x1x2x2x1x1x1(
    private val user: ChannelUser,
    private val contextMenuUser: MutableState<ChannelUser?>,
) : () -> Unit {
    override fun invoke() {
        contextMenuUser.value = user
    }
}
