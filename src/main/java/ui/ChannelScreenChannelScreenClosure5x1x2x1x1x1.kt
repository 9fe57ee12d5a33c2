/*
 * Fills a lazy list with one row per message in reversedMessages, in that list's order. Each row
 * derives its timestamp text, mIRC-parsed body, mention flag and colors from the message and the
 * constructor values. It hands them to ChannelScreenChannelScreenClosure5x1x2x1x1x1x2x1x1 to draw
 * the text line, then may append image previews for URLs found in the raw text.
 */
package ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import data.IrcMessage
import data.WindowDisplaySettings

import irc.extractImageUrls
import irc.parseMircToAnnotatedString

import java.text.SimpleDateFormat
import java.util.Date

internal class ChannelScreenChannelScreenClosure5x1x2x1x1x1(
    private val reversedMessages: List<IrcMessage>,
    private val timeFormat: SimpleDateFormat,
    private val textColor: Color,
    private val displaySettings: WindowDisplaySettings,
    private val ownNick: String,
) : (LazyListScope) -> Unit {
    /**
     * Registers reversedMessages.size items; the content lambda gets each index from 0 to size
     * minus one and looks up the message by position.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Item-based key and content type lambdas are adapted to the index-based items() overload.
        lazyColumn.items(
            reversedMessages.size,
            key = ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x1x1x1x2(
                { ChannelScreenChannelScreenClosure5x1x2x1x1x1x1(it as IrcMessage) },
                reversedMessages,
            ),
            contentType = ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x1x1x1x3(
                ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x1x1x1x1,
                reversedMessages,
            ),
        ) { index ->
            val msg = reversedMessages[index]
            // timestampMillis is treated as epoch milliseconds and formatted with whatever pattern
            // timeFormat was built with.
            val ts = timeFormat.format(Date(msg.timestampMillis))
            val bodyAnnotated = parseMircToAnnotatedString(msg.rawText, textColor)
            // Uses rawText, not the parsed body, so the check sees the message text as received.
            val mentioned = isMention(ownNick, msg.rawText)
            val nickColor = if (displaySettings.nickColorsEnabled) {
                // A null sender becomes the empty string, so colorForNick always gets a non-null
                // nick.
                colorForNick(msg.sender ?: "")
            } else {
                textColor
            }
            // Keeps the RGB of textColor and sets alpha to 0.7, so opaque white becomes white at
            // 70% opacity.
            val mutedColor = textColor.copy(alpha = 0.7f)
            Column(modifier = Modifier.fillMaxWidth()) {
                // Resets the inherited text style to TextStyle.Default, so the row's text ignores
                // styling from an enclosing provider.
                CompositionLocalProvider(
                    LocalTextStyle provides TextStyle.Default,
                    // Invoked directly: passed as a value, the class fails at run time with
                    // AbstractMethodError (no Function2 bridge from the Compose compiler).
                    content = { ChannelScreenChannelScreenClosure5x1x2x1x1x1x2x1x1(
                        mentioned,
                        displaySettings,
                        msg,
                        ts,
                        mutedColor,
                        nickColor,
                        bodyAnnotated,
                    )() },
                )
                // URL extraction runs only when previews are enabled; otherwise the row is text
                // only.
                if (displaySettings.showImagePreviews) {
                    val imageUrls = extractImageUrls(msg.rawText)
                    for (url in imageUrls) {
                        // Draws one preview per extracted URL, stacked under the text and capped
                        // at 200dp high; remember(url) keeps the same click handler across
                        // recompositions until the URL changes.
                        UrlImagePreview(
                            url = url,
                            modifier = Modifier
                                .padding(start = 8.dp, top = 2.dp, bottom = 4.dp)
                                .heightIn(max = 200.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            onClick = remember(url) { ChannelScreenChannelScreenClosure5x1x2x1x1x1x2x1x2x1x1(url) },
                        )
                    }
                }
            }
        }
    }
}
