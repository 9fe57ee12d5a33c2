import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import data.AliasRepository
import data.BufferKey
import data.ServerRepository
import data.WindowPrefsRepository

import irc.ConnectionManager

import ui.ChannelWindow
import ui.ServerListWindow

import java.io.File

/**
 * One fixed black-and-white scheme shared by the main window and every buffer window.
 */
private val neutralDarkScheme =
  darkColorScheme(
    primary = Color.White,
    onPrimary = Color.Black,
    secondary = Color.White,
    onSecondary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White,
    outline = Color.White,
  )

/**
 * All app data lives under ~/.wirc; main() creates it before any repository or the connection
 * manager is initialised.
 */
private val appRoot = File(System.getProperty("user.home"), ".wirc")

fun main() =
  application {
    // Ensure app root exists
    if (!appRoot.exists()) appRoot.mkdirs()

    // Init connection manager
    ConnectionManager.init(appRoot)

    // Init alias repository
    AliasRepository.init()

    // Repositories are remembered so recomposition of the application block keeps one instance
    // rooted at appRoot.
    val repo = remember { ServerRepository(appRoot) }
    val prefsRepo = remember { WindowPrefsRepository(appRoot) }

    // Open buffer windows
    var openBuffers by remember { mutableStateOf(setOf<BufferKey>()) }

    // Only the main window's onCloseApp goes through ConnectionManager.shutdown(); closing the
    // main window or a buffer window's onCloseApp calls exitApplication() directly.
    val shutdownApp = {
      ConnectionManager.shutdown()
      exitApplication()
    }

    // Runs once on first composition; openBuffers already starts empty, so this only clears
    // buffers added before the effect runs.
    LaunchedEffect(Unit) {
      openBuffers = emptySet()
    }

    // Main server list window
    Window(
      onCloseRequest = this::exitApplication,
      title = "wIRC - Main",
      state = rememberWindowState(),
      icon = painterResource("icon.png"),
    ) {
      // Buffers are a set, so opening an already open buffer adds no second window.
      MaterialTheme(colorScheme = neutralDarkScheme) {
        ServerListWindow(
          repository = repo,
          onConnectServer = { server ->
            val keys = ConnectionManager.connect(server)
            openBuffers = openBuffers + keys
          },
          onShowPrivateMessages = {
            val key = BufferKey.PrivateMessages
            openBuffers = openBuffers + key
          },
          onShowLog = {
            val key = BufferKey.Log
            openBuffers = openBuffers + key
          },
          onShowHelp = {
            val key = BufferKey.Help
            openBuffers = openBuffers + key
          },
          onShowAbout = {
            val key = BufferKey.About
            openBuffers = openBuffers + key
          },
          onCloseApp = shutdownApp,
        )
      }
    }

    // Render each open buffer window
    openBuffers.forEach { key ->
      key(key) {
        // The outer key(key) ties each ChannelWindow's remembered state to its buffer key, so
        // removing one buffer never shifts another window's state onto a different key.
        ChannelWindow(
          bufferKey = key,
          prefsRepository = prefsRepo,
          scheme = neutralDarkScheme,
          onSelect = { newKey ->
            openBuffers = openBuffers + newKey
          },
          onRemove = {
            openBuffers = openBuffers - key
          },
          onCloseApp = {
            exitApplication()
          },
        )
      }
    }
  }
