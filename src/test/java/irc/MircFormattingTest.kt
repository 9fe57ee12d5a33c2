/*
 * Tests the mIRC text parser, URL and image-link extraction, and mention detection on hand-built
 * strings. styleAt returns the first span style covering a character index, so each assertion
 * reads the style of one visible character of the parsed text.
 */
package irc

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import ui.isMention
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MircFormattingTest {
    private val base = Color.Gray
    private val red = mircPalette[4]

    /**
     * Throws when no span covers i, so every index checked must be styled.
     */
    private fun AnnotatedString.styleAt(i: Int): SpanStyle = spanStyles.first { i >= it.start && i < it.end }.item

    @Test
    fun `format codes set the text's styles`() {
        // How the string parses: 0x02 toggles bold around b. 0x03 4 makes r red. 0x03 12,01 gives
        // x colour 12 on background 1. A bare 0x03 resets d. 0x03 4 followed by 0x16 reverses v.
        // 0x0F resets z. 0x03 4 followed by a bare comma keeps the comma as text. 0x03 045 reads
        // 04 as the colour and 5 as text.
        val s = parseMircToAnnotatedString("\u0002b\u0002n\u00034r\u000312,01x\u0003d\u00034\u0016v\u000Fz\u00034,y\u0003045", base)
        assertEquals("bnrxdvz,y5", s.text)
        assertEquals(FontWeight.Bold, s.styleAt(0).fontWeight)
        assertNull(s.styleAt(1).fontWeight)
        assertEquals(red, s.styleAt(2).color)
        assertEquals(mircPalette[12], s.styleAt(3).color)
        assertEquals(mircPalette[1], s.styleAt(3).background)
        // A bare colour code clears both colours.
        assertEquals(base, s.styleAt(4).color)
        assertEquals(Color.Unspecified, s.styleAt(4).background)
        // Reverse without a background: black on the foreground colour.
        assertEquals(Color.Black, s.styleAt(5).color)
        assertEquals(red, s.styleAt(5).background)
        assertEquals(base, s.styleAt(6).color)
        assertEquals(Color.Unspecified, s.styleAt(6).background)
        // A comma without digits after it is text; a colour number takes at most two digits.
        assertEquals(red, s.styleAt(7).color)
        assertEquals(red, s.styleAt(9).color)
    }

    @Test
    fun `links carry their URL`() {
        val s = parseMircToAnnotatedString("see www.a.com or \u0002https://b.org/x\u0002 now", base)
        val links = s.getStringAnnotations("URL", 0, s.length)
        assertEquals(listOf("http://www.a.com", "https://b.org/x"), links.map { it.item })
        // The annotation range covers exactly the visible URL text.
        assertEquals("https://b.org/x", s.text.substring(links[1].start, links[1].end))
    }

    @Test
    fun `only image links are picked for previews`() {
        val text = "a http://x.io/p.PNG b https://y.io/q.jpg?s=1 c http://z.io/page.html d www.w.io/i.gif e http://v.io/png"
        // Extensions match in any case and may be followed by a query string. The .html page, the
        // www link without a scheme and the path that merely ends in png are skipped.
        assertEquals(listOf("http://x.io/p.PNG", "https://y.io/q.jpg?s=1"), extractImageUrls(text))
    }

    @Test
    fun `a mention is the own nick as a whole word, in any case`() {
        assertTrue(isMention("Bob", "hi bob!"))
        assertFalse(isMention("bob", "bobby and mr_bob"))
        // An empty nick is never a mention.
        assertFalse(isMention("", "anything"))
    }
}
