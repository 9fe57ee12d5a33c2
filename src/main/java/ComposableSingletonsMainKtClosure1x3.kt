/*
 * Renders MainScreen as window content in a dark material theme, passing it the repository, the
 * shutdown callback and a callback that opens a buffer.
 */
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import data.BufferKey
import data.ServerRepository
import ui.MainScreen

class ComposableSingletonsMainKtClosure1x3(
    private val repo: ServerRepository,
    private val shutdownApp: () -> Unit,
    private val openBuffersState: MutableState<Set<BufferKey>>,
) : @Composable (FrameWindowScope) -> Unit {
    @Composable
    override fun invoke(windowScope: FrameWindowScope) {
        MaterialTheme(colorScheme = neutralDarkScheme) {
            Surface {
                // remember keeps one callback instance across recompositions; adding a key that is
                // already open leaves the set unchanged.
                MainScreen(repo, remember {
                    { serverId: String, channelName: String ->
                        openBuffersState.value = openBuffersState.value + BufferKey(serverId, channelName)
                    }
                }, shutdownApp)
            }
        }
    }
}
