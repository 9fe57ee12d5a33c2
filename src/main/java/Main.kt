import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

import java.io.File

/**
 * One fixed black-and-white scheme shared by the main window and every buffer window.
 */
internal val neutralDarkScheme =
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
    val openBuffersState = remember { mutableStateOf(setOf<BufferKey>()) }
    val openBuffers by openBuffersState

    // Quit disconnects every server before exiting; closing the main window or a buffer window's
    // onQuitApp calls exitApplication() directly.
    val shutdownApp = remember { ComposableSingletonsMainKtShutdownAppClosure1x1x1(this) }

    // Runs once on first composition and keeps opening a window for each new query buffer.
    LaunchedEffect(Unit, block = ComposableSingletonsMainKtClosure1x1x1(openBuffersState))

    // Main server list window
    val mainWindowContent = remember { ComposableSingletonsMainKtClosure1x3(repo, shutdownApp, openBuffersState) }
    Window(
      onCloseRequest = ComposableSingletonsMainKtClosure1x2x1(this),
      title = "wIRC - Main",
      state = rememberWindowState(),
      icon = painterResource("icon.png"),
    ) {
      // Called from a lambda: handed over as the function value itself, the class fails at run time.
      mainWindowContent(this)
    }

    // Render each open buffer window
    openBuffers.forEach { key ->
      key(key) {
        // The outer key(key) ties each ChannelWindow's remembered state to its buffer key, so
        // removing one buffer never shifts another window's state onto a different key.
        ChannelWindow(
          bufferKey = key,
          prefsRepo = prefsRepo,
          colorScheme = neutralDarkScheme,
          onOpenBuffer = remember { ComposableSingletonsMainKtClosure1x4x1x1(openBuffersState) },
          onCloseSelf = remember(key) { ComposableSingletonsMainKtClosure1x4x2x1(key, openBuffersState) },
          onQuitApp = remember { ComposableSingletonsMainKtClosure1x4x3x1(this) },
        )
      }
    }
  }
