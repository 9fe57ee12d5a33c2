package irc

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * The 16 standard mIRC colours, indexed by colour code (0 white ... 15 light grey).
 */
internal val mircPalette: List<Color> = listOf(
    Color(0xFFFFFFFF), Color(0xFF000000), Color(0xFF00007F), Color(0xFF009300),
    Color(0xFFFF0000), Color(0xFF7F0000), Color(0xFF9C009C), Color(0xFFFC7F00),
    Color(0xFFFFFF00), Color(0xFF00FC00), Color(0xFF009393), Color(0xFF00FFFF),
    Color(0xFF0000FC), Color(0xFFFF00FF), Color(0xFF7F7F7F), Color(0xFFD2D2D2),
)

private const val BOLD = '\u0002'
private const val COLOR = '\u0003'
private const val RESET = '\u000F'
private const val REVERSE = '\u0016'
private const val ITALIC = '\u001D'
private const val UNDERLINE = '\u001F'
private val FORMAT_CODES = charArrayOf(BOLD, COLOR, RESET, REVERSE, ITALIC, UNDERLINE)

private val linkRegex = Regex("""(?:https?://|www\.)\S+""", RegexOption.IGNORE_CASE)
private val httpUrlRegex = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)
private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

/**
 * Turns mIRC formatting codes into styles: bold, italic, underline, reverse (swaps foreground and
 * background) and reset toggle or clear, and "\u0003FG[,BG]" sets colours by one- or two-digit
 * palette numbers; a bare \u0003 clears the colours. Unknown colour numbers fall back to the base
 * colour. Links (http://, https://, www.) are underlined and carry a "URL" annotation whose item is
 * the URL, with "http://" put before www. links.
 */
fun parseMircToAnnotatedString(text: String, baseColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder()
    var bold = false
    var italic = false
    var underline = false
    var reverse = false
    var fg: Int? = null
    var bg: Int? = null
    var i = 0
    while (i < text.length) {
        // The index of the next control character, or the end of the text when none is left.
        val next = text.indexOfAny(FORMAT_CODES, i).let { if (it < 0) text.length else it }
        // Plain text between control characters gets the style that is in effect at that point.
        if (next > i) {
            // getOrNull means a colour number above 15, such as 99, falls back to baseColor.
            val fgColor = fg?.let { mircPalette.getOrNull(it) } ?: baseColor
            val bgColor = bg?.let { mircPalette.getOrNull(it) }
            // Reversed text without a background colour is drawn black on the foreground colour.
            val style = SpanStyle(
                color = if (reverse) bgColor ?: Color.Black else fgColor,
                background = (if (reverse) fgColor else bgColor) ?: Color.Unspecified,
                fontWeight = if (bold) FontWeight.Bold else null,
                fontStyle = if (italic) FontStyle.Italic else null,
                textDecoration = if (underline) TextDecoration.Underline else null,
            )
            val start = builder.length
            // Control characters are never appended, so the builder holds only the visible text.
            builder.append(text.substring(i, next))
            builder.addStyle(style, start, builder.length)
            i = next
            continue
        }
        when (text[i]) {
            BOLD -> bold = !bold
            ITALIC -> italic = !italic
            UNDERLINE -> underline = !underline
            REVERSE -> reverse = !reverse
            RESET -> {
                bold = false; italic = false; underline = false; reverse = false
                fg = null; bg = null
            }
            COLOR -> {
                val fgDigits = colorDigits(text, i + 1)
                if (fgDigits.isEmpty()) {
                    fg = null; bg = null
                } else {
                    fg = fgDigits.toInt()
                    i += fgDigits.length
                    // The comma belongs to the code only when digits follow it; otherwise it is text.
                    val bgDigits = if (text.getOrNull(i + 1) == ',') colorDigits(text, i + 2) else ""
                    if (bgDigits.isNotEmpty()) {
                        bg = bgDigits.toInt()
                        i += 1 + bgDigits.length
                    }
                }
            }
        }
        i++
    }
    // Links are matched on the visible text, so their ranges line up with builder offsets.
    val plain = builder.toAnnotatedString().text
    for (match in linkRegex.findAll(plain)) {
        val url = if (match.value.startsWith("www.", ignoreCase = true)) "http://${match.value}" else match.value
        // range.last is inclusive, so +1 gives the exclusive end.
        builder.addStringAnnotation("URL", url, match.range.first, match.range.last + 1)
        builder.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), match.range.first, match.range.last + 1)
    }
    return builder.toAnnotatedString()
}

// Up to two digits starting at start; empty when there is no digit there.
private fun colorDigits(text: String, start: Int): String =
    text.drop(start).take(2).takeWhile { it.isDigit() }

/**
 * http(s) URLs whose path ends in an image extension (png, jpg, jpeg, gif, webp, bmp, any case);
 * a query string after the extension is allowed.
 */
fun extractImageUrls(text: String): List<String> =
    httpUrlRegex.findAll(text)
        .map { it.value }
        .filter { it.substringBefore('?').substringAfterLast('.').lowercase() in imageExtensions }
        .toList()
