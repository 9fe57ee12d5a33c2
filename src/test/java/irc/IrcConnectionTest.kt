/*
 * Exercises IrcConnection through ConnectionManager against an IrcPeer loopback server. It covers
 * registration, PING replies, post-registration commands and auto-joins, SASL negotiation, how
 * incoming lines change a channel's buffer, users and saved history, and query buffers for private
 * messages. The peer is read line by line, so each assertEquals on peer.read also fixes the order
 * in which the client sends lines. The fallback is driven by invoking
 * IrcConnectionConnectClosure1x1 inside runTest, whose virtual clock skips delays.
 */
package irc

import data.BufferKey
import data.IrcMessage
import data.MessageHistoryRepository
import data.MessageKind
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout

class IrcConnectionTest {
    private val peer = IrcPeer()

    @AfterTest
    fun tearDown() {
        ConnectionManager.disconnectAll()
        peer.close()
    }

    @Test
    fun `connect registers, answers PING and runs post-registration once after the MOTD`() {
        peer.register(peer.config("reg", autoJoin = listOf("#a", "#b"), onConnect = listOf("/MODE me +i", "PRIVMSG NickServ :identify x")))
        peer.send("PING :abc")
        assertEquals("PONG :abc", peer.read())
        peer.send(":srv 376 me :End of MOTD")
        // The on-connect commands come first, with the leading slash of /MODE removed, then one
        // JOIN per auto-join channel in list order.
        assertEquals(listOf("MODE me +i", "PRIVMSG NickServ :identify x", "JOIN #a", "JOIN #b"), List(4) { peer.read() })
        // Neither a later 422 nor the 8 s fallback runs it a second time.
        peer.send(":srv 422 me :MOTD File is missing")
        runTest { IrcConnectionConnectClosure1x1(ConnectionManager.connectionFor("reg")!!).invoke(this) }
        peer.send("PING :x")
        // The line after the PING is its PONG, so neither the 422 nor the fallback sent anything.
        assertEquals("PONG :x", peer.read())
        ConnectionManager.disconnectAll()
        // Disconnecting sends a bare QUIT with no reason.
        assertEquals("QUIT", peer.read())
    }

    @Test
    fun `the fallback runs post-registration when no MOTD end arrives`() {
        peer.register(peer.config("fallback", autoJoin = listOf("#late")))
        runTest { IrcConnectionConnectClosure1x1(ConnectionManager.connectionFor("fallback")!!).invoke(this) }
        assertEquals("JOIN #late", peer.read())
    }

    @Test
    fun `SASL PLAIN is negotiated through CAP`() {
        ConnectionManager.connect(peer.config("sasl").copy(saslUser = "acct", saslPass = "pw"))
        // With SASL credentials, the capability request is the first line sent. The next two lines
        // are read past.
        assertEquals("CAP REQ :sasl", peer.read())
        peer.read(); peer.read()
        peer.send(":srv CAP * ACK :sasl")
        assertEquals("AUTHENTICATE PLAIN", peer.read())
        peer.send("AUTHENTICATE +")
        // The PLAIN payload is the account, the account again and the password, joined by NUL
        // characters and Base64-encoded.
        assertEquals("AUTHENTICATE " + Base64.getEncoder().encodeToString("acct\u0000acct\u0000pw".toByteArray()), peer.read())
        // Numeric 903 makes the client end capability negotiation.
        peer.send(":srv 903 me :SASL authentication successful")
        assertEquals("CAP END", peer.read())
    }

    @Test
    fun `server lines update buffers, users and history`() {
        val root = Files.createTempDirectory("wirc").toFile()
        // Points ConnectionManager at a temporary directory, where the history seeded next is
        // found and later rewritten.
        ConnectionManager.init(root)
        val chan = BufferKey("live", "#c")
        MessageHistoryRepository(root).saveMessages(chan, listOf(IrcMessage(1L, MessageKind.CHAT, "old", "from before")))
        peer.register(peer.config("live"))
        fun buf() = ConnectionManager.buffers.value[chan]
        listOf(
            ":me!u@h JOIN #c",
            ":srv 353 me = #c :@op +voiced me",
            ":bob!b@h JOIN #c",
            ":bob!b@h PRIVMSG #c :hello me",
            ":bob!b@h PRIVMSG #c :\u0001ACTION waves\u0001",
            ":bob!b@h NOTICE #c :note",
            ":op!o@h MODE #c +o bob",
            ":op!o@h MODE #c -v voiced",
            ":bob!b@h NICK robert",
            ":op!o@h TOPIC #c :new topic",
            ":op!o@h KICK #c voiced :bye",
            ":me!u@h PART #c",
            ":op!o@h QUIT :gone",
        ).forEach(peer::send)
        // There are twelve messages: the seeded one plus eleven from the lines sent, because the
        // 353 name list and op's QUIT add none here. Only robert is left as a user: bob joined and
        // was renamed, voiced was kicked, me parted and op quit.
        eventually { buf()?.messages?.size == 12 && buf()?.users?.map { it.nick } == listOf("robert") }
        val b = buf()!!
        // robert is op because of MODE +o bob, which was sent before the rename.
        assertTrue(b.users.single().isOp)
        assertEquals("new topic", b.topic)
        // Lines are appended on the IO dispatcher, so their order is not compared.
        assertEquals(
            listOf(MessageKind.CHAT, MessageKind.JOIN, MessageKind.JOIN, MessageKind.CHAT, MessageKind.ACTION, MessageKind.NOTICE,
                MessageKind.MODE, MessageKind.MODE, MessageKind.SYSTEM, MessageKind.TOPIC, MessageKind.KICK, MessageKind.PART).sorted(),
            b.messages.map { it.kind }.sorted(),
        )
        // The CTCP delimiters and the ACTION word are removed from the stored text.
        assertEquals("waves", b.messages.single { it.kind == MessageKind.ACTION }.rawText)
        ConnectionManager.disconnectAll()
        // After disconnecting, the history file holds both the seeded line and the new lines.
        assertTrue(File(root, "history/live___c.json").readText().let { "from before" in it && "hello me" in it })
    }

    @Test
    fun `a private message opens a query buffer`() {
        peer.register(peer.config("pm"))
        runBlocking {
            // Starting undispatched makes the collector active before the PRIVMSG is sent, so the
            // new key is not missed.
            val opened = async(start = CoroutineStart.UNDISPATCHED) { ConnectionManager.newQueryBuffers.first() }
            peer.send(":carol!c@h PRIVMSG me :hi there")
            assertEquals(BufferKey("pm", "carol"), withTimeout(5_000) { opened.await() })
        }
        // The query buffer is keyed by the sender's nick and holds the message text.
        assertEquals("hi there", ConnectionManager.buffers.value[BufferKey("pm", "carol")]!!.messages.last().rawText)
    }
}
