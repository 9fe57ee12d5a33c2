/*
 * Checks how parseLine splits a raw IRC line into prefix, command and parameters, and how
 * nickFromPrefix reads a nick.
 */
package irc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ParsedLineTest {
    @Test
    fun `prefix, tags and trailing parameter`() {
        // The tags and the line ending are dropped, the prefix loses its colon, and the trailing
        // parameter keeps its spaces and its leading @.
        assertEquals(
            ParsedLine("srv", "353", listOf("me", "=", "#c", "@op +v x")),
            parseLine("@time=1 :srv 353 me = #c :@op +v x\r\n"),
        )
        assertEquals(ParsedLine(null, "PING", listOf("a b")), parseLine("ping :a b"))
        // A prefix with no command yields null.
        assertNull(parseLine(":srv"))
    }

    @Test
    fun `nick from prefix`() {
        assertEquals("bob", nickFromPrefix("bob!b@host"))
        assertNull(nickFromPrefix("irc.example.net"))
        assertNull(nickFromPrefix(null))
    }
}
