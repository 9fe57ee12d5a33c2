/*
 * Renders one channel message as a composable: a full-width row holding a bold monospace
 * timestamp, a prefix chosen by the message kind, and the annotated body as clickable text. A CHAT
 * row shows the sender nick after two spaces. An ACTION row shows " * " and then the nick. Every
 * other kind shows only " * ". All values are captured when the instance is built, so the row
 * changes only when a new instance is composed. Every text part uses the window's configured font
 * size and a monospace family.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import data.IrcMessage
import data.MessageKind
import data.WindowDisplaySettings

/** One message row: bold timestamp, then nick or ` * ` marker depending on the kind, then the clickable body. */
internal class ChannelScreenChannelScreenClosure5x1x2x1x1x1x2x1x1(
    private val mentioned: Boolean,
    private val displaySettings: WindowDisplaySettings,
    private val msg: IrcMessage,
    private val ts: String,
    private val mutedColor: Color,
    private val nickColor: Color,
    private val bodyAnnotated: AnnotatedString,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val baseModifier = Modifier.fillMaxWidth()
        // The highlight sits on the full-width modifier, so a mention tints the whole row's width,
        // not just the text. The setting is passed to Color as a packed ARGB value.
        val rowModifier =
            if (mentioned) {
                baseModifier.background(Color(displaySettings.mentionHighlightColorArgb))
            } else {
                baseModifier
            }
        // Top alignment keeps the timestamp and prefix level with the first line when the body
        // wraps onto several lines.
        Row(modifier = rowModifier, verticalAlignment = Alignment.Top) {
            // Every kind starts with the timestamp.
            when (msg.kind) {
                MessageKind.CHAT -> {
                    Text(
                        text = ts,
                        color = mutedColor,
                        fontSize = displaySettings.fontSize.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    // A null sender goes to displayNick as an empty string instead of being
                    // skipped, so the surrounding spaces still show. For sender "bob" the text is
                    // two spaces, displayNick("bob"), then one space.
                    Text(
                        text = "  " + displayNick(msg.sender ?: "") + " ",
                        color = nickColor,
                        fontSize = displaySettings.fontSize.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                MessageKind.ACTION -> {
                    Text(
                        text = ts,
                        color = mutedColor,
                        fontSize = displaySettings.fontSize.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The action marker takes the muted colour, while the nick that follows takes
                    // nickColor.
                    Text(
                        text = " * ",
                        color = mutedColor,
                        fontSize = displaySettings.fontSize.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        text = displayNick(msg.sender ?: "") + " ",
                        color = nickColor,
                        fontSize = displaySettings.fontSize.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                else -> {
                    // Any kind other than CHAT or ACTION gets no nick, even when msg.sender is
                    // set.
                    Text(
                        text = ts,
                        color = mutedColor,
                        fontSize = displaySettings.fontSize.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        text = " * ",
                        color = mutedColor,
                        fontSize = displaySettings.fontSize.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            // Keyed on bodyAnnotated, so the same handler instance is reused across recompositions
            // and rebuilt only when the body changes.
            val onClick = remember(bodyAnnotated) { ChannelScreenChannelScreenClosure5x1x2x1x1x1x2x1x1x2x1x1(bodyAnnotated) }
            // The style sets no colour, so body colours come from the annotated string's spans or
            // the default text colour.
            ClickableText(
                text = bodyAnnotated,
                style = TextStyle(fontSize = displaySettings.fontSize.sp, fontFamily = FontFamily.Monospace),
                onClick = onClick,
            )
        }
    }
}
