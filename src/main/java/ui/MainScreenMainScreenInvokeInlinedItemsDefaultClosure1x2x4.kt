package ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, listItem: Int, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var changed = changedFlags
        // Bits 1-3 hold lazyItemScope's change state; 4 marks it changed, 2 unchanged.
        if ((changedFlags and 14) == 0) {
            changed = changed or if (composer.changed(lazyItemScope)) 4 else 2
        }
        // Bits 4-6 hold listItem's change state; 32 marks it changed, 16 unchanged.
        if ((changedFlags and 112) == 0) {
            changed = changed or if (composer.changed(listItem)) 32 else 16
        }
        // Skips recomposition only when both parameters are reported unchanged (146) and the
        // composer allows skipping.
        if ((changed and 731) != 146 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(
                -632812321, changed, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
            // Indexing by position, so items must match the list the lazy DSL was given.
            val server = items[listItem]
            val stability = changed and 14
            composer.startReplaceableGroup(-287030567)
            val connected = connectedIds.value.contains(server.id)
            // A server with no typed input starts with "#" as the channel prefix.
            val channelInput = channelInputs.value[server.id] ?: "#"
            val opened = openedChannels.value[server.id] ?: emptyList<String>()
            val scope = coroutineScope
            val onOpen = onOpenChannel
            ServerCard(
                server = server,
                connected = connected,
                channelInput = channelInput,
                openedChannels = opened,
                onChannelInputChange = { str ->
                    channelInputs.value = channelInputs.value + (server.id to str)
                },
                onConnect = {
                    ConnectionManager.connect(server)
                    connectedIds.value = connectedIds.value + server.id
                    if (server.autoJoinChannels.isNotEmpty()) {
                        // Runs outside composition, so it reads fresh state on every iteration.
                        scope.launch {
                            // Waits 500 ms after connect before auto-joining, giving the
                            // connection time to come up.
                            delay(500L)
                            for (ch in server.autoJoinChannels) {
                                // Re-reads the map each pass so channels added earlier in this
                                // loop or elsewhere are kept.
                                val cur = openedChannels.value[server.id] ?: emptyList<String>()
                                // Duplicates are never added, but onOpen still runs for a channel
                                // already listed.
                                if (!cur.contains(ch))
                                    openedChannels.value = openedChannels.value + (server.id to (cur + ch))
                                onOpen(server.id, ch)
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
                        // Without a live connection the join is skipped, yet the channel is still
                        // listed and opened.
                        ConnectionManager.connectionFor(server.id)?.joinChannel(ch)
                        val cur = openedChannels.value[server.id] ?: emptyList<String>()
                        if (!cur.contains(ch))
                            openedChannels.value = openedChannels.value + (server.id to (cur + ch))
                        onOpen(server.id, ch)
                    }
                },
                onReopenWindow = { ch ->
                    ConnectionManager.connectionFor(server.id)?.joinChannel(ch)
                    onOpen(server.id, ch)
                },
                composer,
                ServerConfig.stable or (14 and (stability shr 3)) or 0x1000
            )
            // 12 dp gap after each card; 6 flags the modifier as a static argument.
            Spacer(Modifier.height(12.dp), composer, 6)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Nothing changed, so the previous output for this item is reused.
            composer.skipToGroupEnd()
        }
    }
}
