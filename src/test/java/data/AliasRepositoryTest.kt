/*
 * Tests how AliasRepository loads an aliases file and expands aliases, capturing what a matched
 * alias prints. useFile writes aliases.txt into a temporary directory, points the
 * compose.application.resources.dir property at it and re-initialises the repository. tearDown
 * clears that property again. printed swaps System.out for an in-memory stream around a block, and
 * the other tests in this package use it too.
 */
package data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AliasRepositoryTest {
    private val dir = Files.createTempDirectory("aliases").toFile()

    @AfterTest
    fun tearDown() {
        System.clearProperty("compose.application.resources.dir")
    }

    private fun useFile(text: String) {
        File(dir, "aliases.txt").writeText(text)
        System.setProperty("compose.application.resources.dir", dir.path)
        AliasRepository.init()
    }

    @Test
    fun `the default file is written where no bundled one is found`() {
        val home = System.getProperty("user.home")
        // Points the home directory at the temporary one so the default file is created there. The
        // finally restores it even if init throws.
        System.setProperty("user.home", dir.path)
        try {
            AliasRepository.init()
        } finally {
            System.setProperty("user.home", home)
        }
        assertEquals(File(dir, "AppData/Roaming/wIRC/aliases.txt"), AliasRepository.activeFile)
        assertTrue(AliasRepository.activeFile.readText().contains("/url = url:{arg}"))
    }

    @Test
    fun `loading skips comments, blanks, lines without = and the reserved reload`() {
        useFile("# comment\n\nno equals sign\n/Go = run:first\n/go = run:{arg}\n/reload = run:x\n/url = url:https://s.example/?q={arg}\n")
        // Of the seven lines, the comment, the blank, the line without = and /reload are dropped,
        // and /Go and /go become one alias, leaving go and url.
        assertEquals(2, AliasRepository.reload())
        assertFalse(AliasRepository.tryRunAlias("RELOAD", ""))
        assertFalse(AliasRepository.tryRunAlias("nope", ""))
        // The later /go line replaced the first.
        assertTrue(printed { assertTrue(AliasRepository.tryRunAlias("GO", "")) }.contains("matched \"go\" -> \"run:{arg}\""))
    }

    @Test
    fun `arg is substituted, URL-encoded for url aliases only`() {
        useFile("/url = url:https://s.example/?q={arg}\n/open = path:/tmp/{arg}\n")
        val url = printed { AliasRepository.tryRunAlias("url", "a b+é%20") }
        // The space becomes +, é becomes its UTF-8 bytes %C3%A9, and the + and %20 already in the
        // argument pass through unchanged.
        assertTrue(url.contains("target=\"https://s.example/?q=a+b+%C3%A9%20\""), url)
        val path = printed { AliasRepository.tryRunAlias("open", "a b") }
        // A path alias gets the argument as it is, space included.
        assertTrue(path.contains("target=\"/tmp/a b\""), path)
    }
}

/** Runs [block] and returns what it printed. */
internal fun printed(block: () -> Unit): String {
    val old = System.out
    val out = ByteArrayOutputStream()
    // Autoflush makes every print reach the buffer before it is read. The finally restores the
    // real stream even when the block throws.
    System.setOut(PrintStream(out, true))
    try { block() } finally { System.setOut(old) }
    return out.toString()
}
