/*
 * Checks that saving a server and connecting to it print none of its on-connect commands. Also
 * checks that saving over an unreadable servers.json first keeps that file's text in a .bak file.
 */
package data

import irc.ConnectionManager
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ServerRepositoryTest {
    private val root = Files.createTempDirectory("servers").toFile()
    private val repo = ServerRepository(root)

    @AfterTest
    fun tearDown() {
        ConnectionManager.disconnectAll()
    }

    @Test
    fun `saving and connecting print no on-connect command`() {
        // Loopback port 1. The test looks only at what is printed, not at whether the connection
        // succeeds.
        val server = ServerConfig("log", "log", "127.0.0.1", 1, nick = "me", onConnectCommands = listOf("PRIVMSG NickServ :identify hunter2"))
        val out = printed {
            repo.upsert(server)
            ConnectionManager.connect(server)
        }
        assertFalse("hunter2" in out, out)
    }

    @Test
    fun `a save after an unreadable file keeps that file's servers`() {
        // The second entry has no nick, and this is the file the repository fails to read.
        val broken = """[{"id":"a","label":"a","host":"h","nick":"n"},{"id":"b","label":"b","host":"h"}]"""
        File(root, "servers.json").writeText(broken)
        repo.upsert(ServerConfig("c", "c", "h", nick = "n"))
        assertEquals(listOf("c"), repo.loadAll().map { it.id })
        // Exactly one backup exists and it holds the broken text unchanged, while servers.json now
        // lists only c.
        assertEquals(listOf(broken), root.listFiles()!!.filter { it.name.endsWith(".bak") }.map { it.readText() })
    }
}
