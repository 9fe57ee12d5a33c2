/*
 * Feeds lines to the input handler built by ChannelWindowChannelWindowClosure1x1x1x1 for server in
 * and channel #a, and checks what reaches the IrcPeer and the callbacks. The close and quit
 * callbacks count their calls and the open callback records each key, so no UI is needed. tearDown
 * also clears the resources directory property that the reload test sets.
 */
package ui

import data.AliasRepository
import data.BufferKey
import data.MessageKind
import irc.ConnectionManager
import irc.IrcPeer
import irc.eventually
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InputHandlerTest {
    private val peer = IrcPeer()
    private val opened = mutableListOf<BufferKey>()
    private var closed = 0
    private var quit = 0
    private val input = ChannelWindowChannelWindowClosure1x1x1x1("in", "#a", { closed++ }, { quit++ }, { opened += it })

    @AfterTest
    fun tearDown() {
        ConnectionManager.disconnectAll()
        peer.close()
        System.clearProperty("compose.application.resources.dir")
    }

    @Test
    fun `text and built-in commands reach the server`() {
        peer.register(peer.config("in"))
        input("hello all")
        assertEquals("PRIVMSG #a :hello all", peer.read())
        input("/me waves")
        assertEquals("PRIVMSG #a :\u0001ACTION waves\u0001", peer.read())
        input("/msg bob hi there")
        assertEquals("PRIVMSG bob :hi there", peer.read())
        input("/join #b")
        assertEquals("JOIN #b", peer.read())
        // Joining also opens a window for the new channel.
        assertEquals(listOf(BufferKey("in", "#b")), opened)
        input("/part #b")
        assertEquals("PART #b :leaving", peer.read())
        // Parting another channel leaves this window open.
        assertEquals(0, closed)
        input("/nick other")
        assertEquals("NICK other", peer.read())
        input("/whois bob")
        assertEquals("WHOIS bob", peer.read())
        input("/close")
        // /close parts the window's own channel with the default reason and then closes the
        // window.
        assertEquals("PART #a :leaving", peer.read())
        assertEquals(1, closed)
        eventually { ConnectionManager.buffers.value[BufferKey("in", "#a")]?.messages?.size == 2 }
        // Only the chat line and the action are echoed into #a. The /msg, join, part, nick and
        // whois commands add no message there.
        assertEquals(setOf(MessageKind.CHAT, MessageKind.ACTION), ConnectionManager.buffers.value[BufferKey("in", "#a")]!!.messages.map { it.kind }.toSet())
        input("/quit")
        assertEquals("QUIT", peer.read())
        // A bare /quit sends QUIT without a reason and calls the quit callback once.
        assertEquals(1, quit)
    }

    @Test
    fun `quit with a reason sends it, disconnects and exits`() {
        peer.register(peer.config("in"))
        input("/quit see you")
        assertEquals("QUIT :see you", peer.read())
        // The connection is removed from the manager.
        assertNull(ConnectionManager.connectionFor("in"))
        assertEquals(1, quit)
    }

    @Test
    fun `reload re-reads the aliases file and reports the count`() {
        val dir = Files.createTempDirectory("aliases").toFile()
        System.setProperty("compose.application.resources.dir", dir.path)
        File(dir, "aliases.txt").writeText("/a = url:x\n")
        AliasRepository.init()
        File(dir, "aliases.txt").appendText("/go = run:{arg}\n")
        // The handler for server rl has no connection on the peer, yet it still runs /reload.
        ChannelWindowChannelWindowClosure1x1x1x1("rl", "#a", {}, {}, {}).invoke("/reload")
        eventually {
            // The reload reports the new alias count, 2, as a message in the window's buffer.
            ConnectionManager.buffers.value[BufferKey("rl", "#a")]?.messages.orEmpty()
                .any { it.rawText == "Aliases reloaded (2 aliases loaded)" }
        }
        // The alias appended after init can be used after the reload.
        assertTrue(AliasRepository.tryRunAlias("go", ""))
    }
}
