/*
 * Renders each list position as a ServerCard for the server at that index, and wires the card's
 * callbacks to the shared MutableState holders passed in. Connecting, editing, deleting, joining
 * and reopening write to connectedIds, channelInputs, openedChannels, editingServer with
 * showAddDialog, or servers, so composables reading those states recompose. The maps and set are
 * never mutated in place; each write assigns a new copy built with +. Channels configured for
 * auto-join are opened in coroutineScope after a 500 ms pause.
 */
package ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import data.ServerConfig
import data.ServerRepository
import irc.ConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Item content for the server list: a ServerCard per server, followed by a spacer. */
class MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x4(
    private val items: List<ServerConfig>,
    private val connectedIds: MutableState<Set<String>>,
    private val channelInputs: MutableState<Map<String, String>>,
    private val openedChannels: MutableState<Map<String, List<String>>>,
    private val coroutineScope: CoroutineScope,
    private val onOpenChannel: (serverId: String, channel: String) -> Unit,
    private val editingServer: MutableState<ServerConfig?>,
    private val showAddDialog: MutableState<Boolean>,
    private val repo: ServerRepository,
    private val servers: MutableState<List<ServerConfig>>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
            val server = items[index]
            // These state reads happen during composition, so a change to any of them recomposes
            // this item.
            val connected = connectedIds.value.contains(server.id)
            // A server with no stored input starts with "#" in its channel field.
            val channelInput = channelInputs.value[server.id] ?: "#"
            val opened = openedChannels.value[server.id] ?: emptyList<String>()
            ServerCard(
                server = server,
                isConnected = connected,
                channelInput = channelInput,
                openedChannels = opened,
                onChannelInputChange = { str ->
                    channelInputs.value = channelInputs.value + (server.id to str)
                },
                onConnect = {
                    ConnectionManager.connect(server)
                    connectedIds.value = connectedIds.value + server.id
                    if (server.autoJoinChannels.isNotEmpty()) {
                        // The auto-join runs in a coroutine, so the delay does not block the click
                        // handler; connectedIds has already been updated by this point.
                        coroutineScope.launch {
                            // Pauses 500 ms after connect is called before opening any auto-join
                            // channel.
                            delay(500L)
                            for (ch in server.autoJoinChannels) {
                                // The list is re-read on each pass, so channels added by earlier
                                // passes of this loop are seen.
                                val cur = openedChannels.value[server.id] ?: emptyList<String>()
                                // Duplicates are never added, but onOpenChannel still runs for a channel
                                // already listed.
                                if (!cur.contains(ch))
                                    // The map plus a pair replaces only this server's entry; for
                                    // example, {s1:[#a]} + (s1 to [#a,#b]) gives {s1:[#a,#b]}.
                                    openedChannels.value = openedChannels.value + (server.id to (cur + ch))
                                // This loop itself never calls joinChannel; it only records the
                                // channel and calls onOpenChannel.
                                onOpenChannel(server.id, ch)
                            }
                        }
                    }
                },
                onEdit = {
                    editingServer.value = server
                    showAddDialog.value = true
                },
                onDelete = {
                    repo.remove(server.id)
                    servers.value = repo.loadAll()
                },
                onJoinAndOpen = { ch ->
                    if (ch.isNotBlank()) {
                        // If connectionFor returns null, the join is skipped, but the channel is
                        // still recorded and opened.
                        ConnectionManager.connectionFor(server.id)?.joinChannel(ch)
                        val cur = openedChannels.value[server.id] ?: emptyList<String>()
                        // A channel that is already listed is not added a second time.
                        if (!cur.contains(ch))
                            openedChannels.value = openedChannels.value + (server.id to (cur + ch))
                        // Runs even when the channel was already listed, so its window is opened
                        // again.
                        onOpenChannel(server.id, ch)
                    }
                },
                onReopenWindow = { ch ->
                    ConnectionManager.connectionFor(server.id)?.joinChannel(ch)
                    onOpenChannel(server.id, ch)
                }
            )
            // 12 dp gap after each card.
            Spacer(Modifier.height(12.dp))
    }
}
