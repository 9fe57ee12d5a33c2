/*
 * Draws one monospace user-list row, sized by the window font setting. A tap replaces the whole
 * input text with the bare nick, puts the caret at its end and focuses the input. A long press
 * passes the user and contextMenuUser to ChannelScreenChannelScreenClosure5x1x2x2x1x1x1.
 */
package ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import data.ChannelUser
import data.WindowDisplaySettings

// One row of the channel user list: "@" for ops, "+" for voiced users, then the nick.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.ChannelScreenItemContent(
    items: List<ChannelUser>,
    index: Int,
    displaySettings: WindowDisplaySettings,
    textColor: Color,
    contextMenuUser: MutableState<ChannelUser?>,
    inputFocusRequester: FocusRequester,
    input: MutableState<TextFieldValue>,
) {
    // index must lie within items, or this throws.
    val user = items[index]
    // Op is checked before voice, so a user who has both shows only "@".
    val prefix = when {
        user.isOp -> "@"
        user.isVoice -> "+"
        else -> ""
    }
    // Example: op alice shows "@alice", and a tap puts "alice" in the input with the caret at 5.
    Text(
        text = "$prefix${user.nick}",
        color = textColor,
        fontSize = displaySettings.fontSize.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .combinedClickable(
                onClick = { input.value = TextFieldValue(user.nick, TextRange(user.nick.length))
                                inputFocusRequester.requestFocus() },
                onLongClick = ChannelScreenChannelScreenClosure5x1x2x2x1x1x1(user, contextMenuUser)
            )
    )
}
