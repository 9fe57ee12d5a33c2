/*
 * Opens a separate undecorated, transparent desktop window for one IRC buffer, either a channel or
 * a private chat. It collects the connection manager's shared buffers and own-nick flows and this
 * buffer's display settings from the preferences repository. Derived state narrows each shared map
 * to this buffer or server. These states, the callbacks and the coroutine scope go to
 * ChannelWindowChannelWindowClosure1x1, whose result is called as the themed window content.
 */
package ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import data.BufferKey
import data.WindowPrefsRepository
import data.isChannelName
import data.storageId

import irc.ConnectionManager

@Composable
fun ChannelWindow(
    bufferKey: BufferKey,
    prefsRepo: WindowPrefsRepository,
    colorScheme: ColorScheme,
    onOpenBuffer: (BufferKey) -> Unit,
    onCloseSelf: () -> Unit,   // closes only this window
    onQuitApp: () -> Unit,     // closes the whole app
) {
    val serverId    = bufferKey.serverId
    val channelName = bufferKey.name
    // A channel keeps its name as the title, such as "#kotlin"; any other name is a private chat
    // and becomes "PM: alice".
    val title       = if (isChannelName(channelName)) channelName else "PM: $channelName"

    val coroutineScope = rememberCoroutineScope()

    val displaySettingsState = prefsRepo.settingsFor(bufferKey.storageId()).collectAsState()

    val buffers by ConnectionManager.buffers.collectAsState()
    // Keyed on bufferKey, so a new key builds a new derived state; it yields null while the map
    // has no entry for this key.
    val bufferState = remember(bufferKey) {
        derivedStateOf { buffers[bufferKey] }
    }

    val ownNicks by ConnectionManager.ownNicksFlow.collectAsState()
    // Same narrowing per server; null until the map holds an own nick for serverId.
    val ownNickState = remember(serverId) {
        derivedStateOf { ownNicks[serverId] }
    }

    val windowState = rememberWindowState()

    // The system close request calls onCloseSelf, so it closes only this window, not the app.
    Window(
        onCloseRequest = onCloseSelf,
        state = windowState,
        title = title,
        icon = painterResource("icon.png"),
        undecorated = true,
        transparent = true,
        resizable = true,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            // Called from a lambda: handed over as the function value itself, the class fails at run time.
            content = { ChannelWindowChannelWindowClosure1x1(
                this,
                windowState,
                onCloseSelf,
                title,
                serverId,
                channelName,
                onQuitApp,
                onOpenBuffer,
                bufferState,
                displaySettingsState,
                ownNickState,
                coroutineScope,
                prefsRepo,
                bufferKey,
            )() },
        )
    }
}
