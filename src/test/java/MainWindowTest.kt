/*
 * Drives the main window's composable content against a temporary ServerRepository, a recording
 * ApplicationScope and an IrcPeer loopback server. It checks the server list and its persistence,
 * connecting and joining, query windows and quitting. The content is built once per instance from
 * repo, app and openBuffers, and tests observe its effects through those three: files re-read by a
 * new ServerRepository, the exited flag and the set of open buffer keys. tearDown disconnects all
 * connections before closing the peer.
 */
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import data.BufferKey
import data.ServerRepository
import irc.ConnectionManager
import irc.IrcPeer
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    private val root = Files.createTempDirectory("wirc").toFile()
    private val repo = ServerRepository(root)
    /**
     * The buffer windows the content has opened. Tests read it to see which windows opened and
     * write it to act as if windows were closed.
     */
    private val openBuffers = mutableStateOf(setOf<BufferKey>())
    private var exited = false
    /**
     * Records a request to exit instead of ending the process. The Quit test checks it.
     */
    private val app = object : ApplicationScope {
        override fun exitApplication() { exited = true }
    }
    private val content = ComposableSingletonsMainKtClosure1x3(repo, ComposableSingletonsMainKtShutdownAppClosure1x1x1(app), openBuffers)
    private val windowScope = object : FrameWindowScope {
        // Any read of window throws, so the content under test must not touch a real window.
        override val window: ComposeWindow get() = throw UnsupportedOperationException()
    }
    private val peer = IrcPeer()

    @AfterTest
    fun tearDown() {
        ConnectionManager.disconnectAll()
        peer.close()
    }

    @Test
    fun `the main window shows the server list in the dark scheme, with its icon`() = runComposeUiTest {
        setContent {
            // Loading the icon inside the composition makes a missing icon.png resource fail this
            // test.
            painterResource("icon.png")
            content(windowScope)
        }
        onNodeWithText("+ Add Server").assertExists()
        // The pixel at (1, 1), near the top-left corner, must be black, which is how the dark
        // colour scheme is checked.
        assertEquals(Color.Black, onRoot().captureToImage().toPixelMap()[1, 1])
    }

    @Test
    fun `servers are added, edited and deleted, and kept across restarts`() = runComposeUiTest {
        setContent { content(windowScope) }
        onNodeWithText("+ Add Server").performClick()
        // Save stays disabled until a host and a nick are entered.
        onNodeWithText("Save").assertIsNotEnabled()
        onNodeWithText("Host (e.g. irc.libera.chat)").performTextInput("irc.test")
        onNodeWithText("Nick").performTextInput("bob")
        onNodeWithText("Save").performClick()
        onNodeWithText("irc.test:6667  ·  nick: bob").assertExists()
        // A fresh repository on the same directory reads the file back, so the save reached disk.
        assertEquals("bob", ServerRepository(root).loadAll().single().nick)

        onNodeWithText("Edit").performClick()
        onNodeWithText("Nick").performTextReplacement("bobby")
        onNodeWithText("Save").performClick()
        assertEquals("bobby", ServerRepository(root).loadAll().single().nick)

        onNodeWithText("Delete").performClick()
        onNodeWithText("No saved servers yet", substring = true).assertExists()
        assertTrue(ServerRepository(root).loadAll().isEmpty())
    }

    @Test
    fun `connect and join open the channels' windows`() = runComposeUiTest {
        val server = peer.config("card", autoJoin = listOf("#auto"))
        repo.upsert(server)
        setContent { content(windowScope) }
        onNodeWithText("Connect").performClick()
        assertEquals("NICK me", peer.read())
        // Reads past the line after NICK.
        peer.read()
        // The auto-join windows open 500 ms after Connect.
        mainClock.advanceTimeBy(1_000)
        assertTrue(BufferKey("card", "#auto") in openBuffers.value)
        onNodeWithText("Channel (e.g. #EFnet)").performTextReplacement("#chat")
        onNodeWithText("Join").performClick()
        assertEquals("JOIN #chat", peer.read())
        assertTrue(BufferKey("card", "#chat") in openBuffers.value)
        // The card lists the opened windows; one reopens its window after it was closed.
        openBuffers.value = emptySet()
        onNodeWithText("#auto").performClick()
        // Exactly one key comes back, so the click reopened only the clicked channel.
        assertEquals(setOf(BufferKey("card", "#auto")), openBuffers.value)
    }

    @Test
    fun `a query from another user opens its window`() {
        peer.register(peer.config("query"))
        runBlocking {
            // UNDISPATCHED runs the closure on this thread up to its first suspension, so it is
            // listening before the PRIVMSG is sent. runBlocking waits for its children, so the job
            // is cancelled once the window has opened.
            val job = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { ComposableSingletonsMainKtClosure1x1x1(openBuffers).invoke(this) }
            peer.send(":dave!d@h PRIVMSG me :psst")
            irc.eventually { BufferKey("query", "dave") in openBuffers.value }
            job.cancel()
        }
    }

    @Test
    fun `Quit disconnects and exits`() = runComposeUiTest {
        peer.register(peer.config("quit"))
        setContent { content(windowScope) }
        onNodeWithText("Quit").performClick()
        assertEquals("QUIT", peer.read())
        // Quit both sends QUIT to the server and asks the application to exit.
        assertTrue(exited)
    }
}
