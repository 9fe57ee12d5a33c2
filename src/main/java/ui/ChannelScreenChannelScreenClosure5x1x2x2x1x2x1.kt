/*
 * When invoked, replaces the input text with a /msg command for the captured user's nick, then
 * moves focus to the input.
 */
package ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import data.ChannelUser

internal class ChannelScreenChannelScreenClosure5x1x2x2x1x2x1(
    private val user: ChannelUser,
    private val inputFocusRequester: FocusRequester,
    private val inputState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val prefill = "/msg ${user.nick} "
        // The collapsed selection puts the cursor at the end; for nick bob, "/msg bob " has length
        // 9, so the cursor sits at 9.
        inputState.value = TextFieldValue(prefill, TextRange(prefill.length))
        inputFocusRequester.requestFocus()
    }
}
