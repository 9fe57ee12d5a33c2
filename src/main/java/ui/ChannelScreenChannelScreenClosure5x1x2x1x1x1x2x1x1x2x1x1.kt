/*
 * Passes the value of the first "URL"-tagged annotation at the given offset to openUrlInBrowser;
 * with none, does nothing.
 */
package ui

import androidx.compose.ui.text.AnnotatedString

internal class ChannelScreenChannelScreenClosure5x1x2x1x1x1x2x1x1x2x1x1(private val bodyAnnotated: AnnotatedString) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        bodyAnnotated.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { openUrlInBrowser(it.item) }
    }
}
