/*
 * Renders ChannelScreen for one channel window and wires it to the buffer, settings and preference
 * store. The screen reads the current buffer, display settings and own nick from Compose State
 * objects. Handlers tied to the server and channel are kept across recompositions with remember.
 * Every preference setter launches its write on Dispatchers.IO in the supplied coroutineScope,
 * keyed by the buffer's storageId.
 */
package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import data.BufferKey
import data.ChannelBuffer
import data.WindowDisplaySettings
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Window content: connects the channel screen to the buffer callbacks and the stored window preferences
internal class ChannelWindowChannelWindowClosure1x1(
    private val thisWindow: FrameWindowScope,
    private val windowState: WindowState,
    private val onCloseSelf: () -> Unit,
    private val windowTitle: String,
    private val serverId: String,
    private val channelName: String,
    private val onQuitApp: () -> Unit,
    private val onOpenBuffer: (BufferKey) -> Unit,
    private val bufferState: State<ChannelBuffer?>,
    private val displaySettingsState: State<WindowDisplaySettings>,
    private val ownNickState: State<String?>,
    private val coroutineScope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : @Composable () -> Unit {
    /**
     * Reading each State's value here subscribes this composition to it, so a new buffer, settings
     * object or nick triggers recomposition.
     */
    @Composable
    override fun invoke() {
        // ChannelScreen takes these arguments by position, so their order must match its parameter
        // list. The two inline lambdas persist the font size and the user-list visibility without
        // blocking the UI thread.
        ChannelScreen(
            thisWindow,
            windowState,
            onCloseSelf,
            windowTitle,
            // A buffer with no line yet shows empty, and an unknown own nick matches nothing.
            bufferState.value ?: ChannelBuffer(bufferKey),
            displaySettingsState.value,
            ownNickState.value ?: "",
            remember(serverId, channelName, onCloseSelf, onQuitApp, onOpenBuffer) {
                // Each remember returns the same handler across recompositions until one of its
                // keys changes, for example a new channelName. The preference closures below are
                // not remembered, so each recomposition builds new ones.
                ChannelWindowChannelWindowClosure1x1x1x1(serverId, channelName, onCloseSelf, onQuitApp, onOpenBuffer)
            },
            remember(serverId, channelName) { ChannelWindowChannelWindowClosure1x1x2x1(serverId, channelName) },
            remember(serverId, channelName) { ChannelWindowChannelWindowClosure1x1x3x1(serverId, channelName) },
            remember(serverId, channelName) { ChannelWindowChannelWindowClosure1x1x4x1(serverId, channelName) },
            remember(serverId, channelName) { ChannelWindowChannelWindowClosure1x1x5x1(serverId, channelName) },
            ChannelWindowChannelWindowClosure1x1x6(coroutineScope, prefsRepo, bufferKey),
            ChannelWindowChannelWindowClosure1x1x7(coroutineScope, prefsRepo, bufferKey),
            { size: Float ->
                coroutineScope.launch(Dispatchers.IO) { prefsRepo.setFontSize(bufferKey.storageId(), size) }
            },
            { show: Boolean ->
                coroutineScope.launch(Dispatchers.IO) { prefsRepo.setShowUserList(bufferKey.storageId(), show) }
            },
            ChannelWindowChannelWindowClosure1x1x10(coroutineScope, prefsRepo, bufferKey),
            ChannelWindowChannelWindowClosure1x1x11(coroutineScope, prefsRepo, bufferKey),
            ChannelWindowChannelWindowClosure1x1x12(coroutineScope, prefsRepo, bufferKey),
        )
    }
}
