/*
 * Renders the channel window through ChannelWindowChannelWindowClosure1x1 and checks messages,
 * topic, nick completion, user list actions, settings, window buttons and image previews. show
 * puts a ChannelBuffer into the buffer state and composes the window with the stored settings for
 * the key, a WindowPrefsRepository in a temporary directory and the test's own WindowState. Tests
 * change the screen by writing buffer.value and observe it through nodes, the IrcPeer, windowState
 * and the closed counter. Tests that send to the server first register a connection on the peer
 * under the shown key's server id.
 */
package ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.sun.net.httpserver.HttpServer
import data.*
import irc.ConnectionManager
import irc.IrcPeer
import irc.eventually
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.imageio.ImageIO
import sun.misc.Unsafe
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

// Polls use irc.eventually: Compose 1.7.3's waitUntil never times out.
@OptIn(ExperimentalTestApi::class)
class ChannelScreenTest {
    private val dir = Files.createTempDirectory("wprefs").toFile()
    private val prefs = WindowPrefsRepository(dir)
    private val peer = IrcPeer()
    private val windowState = WindowState()
    private val buffer = mutableStateOf<ChannelBuffer?>(null)
    /**
     * Counts calls of the close callback given to the window.
     */
    private var closed = 0
    // The title bar's drag area only keeps the window; a headless test cannot construct one.
    private val scope = object : FrameWindowScope {
        // Fetches the JVM's Unsafe instance through reflection and allocates a ComposeWindow
        // without running its constructor.
        override val window = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            .let { (it.get(null) as Unsafe).allocateInstance(ComposeWindow::class.java) as ComposeWindow }
    }
    /**
     * Every shown buffer uses this fixed user list. alice is listed before alan, and Tab offers
     * alice first.
     */
    private val users = listOf(ChannelUser("op", isOp = true), ChannelUser("voiced", isVoice = true), ChannelUser("alice"), ChannelUser("alan"))

    @AfterTest
    fun tearDown() {
        ConnectionManager.disconnectAll()
        peer.close()
    }

    private fun msg(kind: MessageKind, from: String, text: String) = IrcMessage(System.currentTimeMillis(), kind, from, text)

    private fun ComposeUiTest.show(key: BufferKey, messages: List<IrcMessage> = emptyList(), topic: String = "") {
        buffer.value = ChannelBuffer(key, messages, users, topic)
        setContent {
            // Settings come from the prefs repository for the key's storage id, so a change stored
            // through prefs reaches the open window.
            val settings = prefs.settingsFor(key.storageId()).collectAsState()
            ChannelWindowChannelWindowClosure1x1(
                scope, windowState, { closed++ }, key.name, key.serverId, key.name, {}, {},
                buffer, settings, mutableStateOf("me"), rememberCoroutineScope(), prefs, key,
            )()
        }
    }

    /**
     * The text field is the node with a set-text action.
     */
    private val ComposeUiTest.input get() = onNode(hasSetTextAction())

    @Test
    fun `messages and topic show, and a new message appears below`() = runComposeUiTest {
        // The action landed in the list after the chat line but is older, so it shows above it.
        show(BufferKey("s", "#chan"), listOf(msg(MessageKind.CHAT, "alice", "hello world"), msg(MessageKind.ACTION, "bob", "waves").copy(timestampMillis = 0)), "Topic \u0002here")
        onNodeWithText("hello world").assertExists()
        // The action is laid out with separate text nodes for the star marker and the nick.
        onNodeWithText(" * ").assertExists()
        onNodeWithText("bob ").assertExists()
        // The bold code in the topic is not shown.
        onNodeWithText("Topic here").assertExists()
        buffer.value = buffer.value!!.let { it.copy(messages = it.messages + msg(MessageKind.CHAT, "carol", "fresh line")) }
        // Compares positions within the root: a larger top is lower on screen.
        val fresh = onNodeWithText("fresh line").fetchSemanticsNode().boundsInRoot.top
        assertTrue(fresh > onNodeWithText("hello world").fetchSemanticsNode().boundsInRoot.top)
        assertTrue(onNodeWithText("waves").fetchSemanticsNode().boundsInRoot.top < onNodeWithText("hello world").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun `Tab completes and cycles nicks, Enter sends with local echo`() = runComposeUiTest {
        peer.register(peer.config("send"))
        show(BufferKey("send", "#chan"))
        input.performTextInput("al")
        input.performKeyInput { pressKey(Key.Tab) }
        // Tab replaces the typed prefix with the first matching nick plus a colon and a space. A
        // second Tab moves to the next match.
        input.assert(hasText("alice: "))
        input.performKeyInput { pressKey(Key.Tab) }
        input.assert(hasText("alan: "))
        input.performTextInput("hi")
        input.performKeyInput { pressKey(Key.Enter) }
        // Enter sends the line to the channel as a PRIVMSG and clears the field.
        assertEquals("PRIVMSG #chan :alan: hi", peer.read())
        input.assert(hasText(""))
        // The sent line is also echoed into the channel's buffer.
        eventually { ConnectionManager.buffers.value[BufferKey("send", "#chan")]?.messages?.any { it.rawText == "alan: hi" } == true }
    }

    @Test
    fun `user list shows modes, a click fills the input and the menu kicks and bans`() = runComposeUiTest {
        peer.register(peer.config("users"))
        show(BufferKey("users", "#chan"))
        onNodeWithText("+voiced").performClick()
        // Clicking a user fills the input with the nick without its mode prefix.
        input.assert(hasText("voiced"))
        onNodeWithText("@op").performTouchInput { longClick() }
        onNodeWithText("Kick").performClick()
        assertEquals("KICK #chan op", peer.read())
        onNodeWithText("@op").performTouchInput { longClick() }
        onNodeWithText("Ban").performClick()
        // A ban uses the mask nick!*@*.
        assertEquals("MODE #chan +b op!*@*", peer.read())
    }

    @Test
    fun `hiding the user list takes effect and is stored`() = runComposeUiTest {
        val key = BufferKey("set", "#chan")
        show(key)
        onNodeWithContentDescription("Window settings").performClick()
        onNodeWithText("Show user list", useUnmergedTree = true).assertExists()
        onAllNodes(isToggleable()).onFirst().performClick() // the first checkbox: "Show user list"
        eventually { onAllNodesWithText("@op").fetchSemanticsNodes().isEmpty() }
        // A new repository on the same directory sees the setting, so it was stored.
        eventually { !WindowPrefsRepository(dir).settingsFor(key.storageId()).value.showUserList }
    }

    @Test
    fun `minimise and close buttons act on the window`() = runComposeUiTest {
        show(BufferKey("win", "#chan"))
        // Minimise is the one button with neither text nor description.
        onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)).performClick()
        // The click minimises the window through the shared WindowState.
        assertTrue(windowState.isMinimized)
        onNodeWithContentDescription("Close window").performClick()
        assertEquals(1, closed)
    }

    @Test
    fun `an image link shows its preview when enabled`() = runComposeUiTest {
        // A blank 4 by 4 RGB image encoded as PNG, served for every path by a local HTTP server on
        // a free port.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        try {
            val key = BufferKey("img", "#chan")
            val url = "http://127.0.0.1:${server.address.port}/cat.png"
            // Previews are switched on for this key before the window is shown.
            prefs.setShowImagePreviews(key.storageId(), true)
            show(key, listOf(msg(MessageKind.CHAT, "alice", "look $url")))
            // The preview image node has the URL as its content description.
            eventually { onAllNodesWithContentDescription(url).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // The server stops even when the poll times out.
            server.stop(0)
        }
    }
}
