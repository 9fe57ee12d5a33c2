/*
 * Shows the saved IRC servers, lets the user add, edit, connect to and open channels on them, and
 * edits one server's settings in a dialog. MainScreen loads the servers from the ServerRepository
 * into remembered state. It renders each server through per-item content that receives the shared
 * state holders, the coroutine scope and the callbacks. It shows ServerEditDialog while
 * showAddDialog is set. ServerCard keeps no state of its own and reports every click through
 * callbacks. Saving in the dialog writes to the repository and then reloads the whole list from
 * it, so the list shows what the repository returns, not a locally patched copy.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import data.ServerConfig
import data.ServerRepository

/**
 * Holds all screen state in remembered holders. Some are passed as State objects rather than
 * values, so the per-item content can both read them and replace them.
 */
@Composable
fun MainScreen(
    repo: ServerRepository,
    onOpenChannel: (String, String) -> Unit,
    onExitApp: () -> Unit
) {
    // Because of remember, loadAll runs only on the first composition. Later repository changes
    // appear only where servers is reassigned, as in onSave below.
    val serversState = remember { mutableStateOf(repo.loadAll()) }
    // Both the State object and a delegated var are kept. The var is used for reading and writing
    // in this function, and the State object goes to the item content so both change the same
    // value.
    var servers by serversState
    val showAddDialogState = remember { mutableStateOf(false) }
    var showAddDialog by showAddDialogState
    val editingServerState = remember { mutableStateOf<ServerConfig?>(null) }
    var editingServer by editingServerState
    // These three exist only as State objects. They start empty and live only as long as this
    // composition, and nothing in this function writes them to the repository.
    val connectedIds = remember { mutableStateOf(setOf<String>()) }
    val channelInputs = remember { mutableStateOf(mapOf<String, String>()) }
    val openedChannels = remember { mutableStateOf(mapOf<String, List<String>>()) }

    // The scope is tied to this composition, so coroutines launched in it by the item content are
    // cancelled when MainScreen leaves composition.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("wIRC", style = MaterialTheme.typography.headlineSmall)
            Row {
                // Clearing editingServer first makes the dialog open blank with the "Add Server"
                // title and a freshly generated id on save.
                Button(onClick = { editingServer = null; showAddDialog = true }) {
                    Text("+ Add Server")
                }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onExitApp) { Text("Quit") }
            }
        }
        Spacer(Modifier.height(16.dp))

        // The hint appears above the list; the LazyColumn is still composed, just with zero items.
        if (servers.isEmpty()) {
            Text("No saved servers yet. Click \"+ Add Server\" to set one up.")
        }

        // weight(1f) gives the list the column height left after the header, so a long list
        // scrolls inside it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Each server is keyed by its id, so a card keeps its place when others are added or
            // deleted.
            items(
                servers.size,
                key = MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x2({ (it as ServerConfig).id }, servers),
                contentType = MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x3(
                    MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x1, servers,
                ),
            ) { index ->
                // Called from a lambda: handed over as the function value itself, the class fails
                // at run time.
                MainScreenMainScreenInvokeInlinedItemsDefaultClosure1x2x4(
                    servers, connectedIds, channelInputs, openedChannels, scope,
                    onOpenChannel, editingServerState, showAddDialogState, repo, serversState,
                )(this, index)
            }
        }
    }

    // The dialog's field state is remembered inside ServerEditDialog, so it resets each time
    // showAddDialog goes false and back to true. While the dialog stays open, changing
    // editingServer does not refill the fields.
    if (showAddDialog) {
        ServerEditDialog(
            existing = editingServer,
            onDismiss = { showAddDialog = false },
            onSave = { config ->
                repo.upsert(config)
                servers = repo.loadAll()
                showAddDialog = false
            }
        )
    }
}

/**
 * Every value shown comes in as a parameter. The header reads like "host:6697 (TLS)  ·  nick:
 * bob", and the TLS suffix is left out when useTls is false.
 */
@Composable
internal fun ServerCard(
    server: ServerConfig,
    isConnected: Boolean,
    channelInput: String,
    openedChannels: List<String>,
    onChannelInputChange: (String) -> Unit,
    onConnect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onJoinAndOpen: (String) -> Unit,
    onReopenWindow: (String) -> Unit
) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(server.label, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${server.host}:${server.port}${if (server.useTls) " (TLS)" else ""}  ·  nick: ${server.nick}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Only the count of saved commands is shown, never their text, and the line is
                    // hidden when the list is empty.
                    if (server.onConnectCommands.isNotEmpty()) {
                        Text(
                            "${server.onConnectCommands.size} on-connect command(s) saved",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Row {
                    TextButton(onClick = onEdit) { Text("Edit") }
                    TextButton(onClick = onDelete) { Text("Delete") }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Until isConnected is true only Connect is offered. The channel field, Join and the
            // windows list appear only once connected.
            if (!isConnected) {
                Button(onClick = onConnect) { Text("Connect") }
            } else {
                Text("Connected", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                Row {
                    OutlinedTextField(
                        value = channelInput,
                        onValueChange = onChannelInputChange,
                        modifier = Modifier.weight(1f),
                        label = { Text("Channel (e.g. #EFnet)") }
                    )
                    Spacer(Modifier.width(8.dp))
                    // The click handler is built from onJoinAndOpen and the channelInput of this
                    // composition, so it is rebuilt as the text changes. Nothing here rejects a
                    // blank channel.
                    Button(onClick = MainScreenServerCardClosure1x1x2x1x1(onJoinAndOpen, channelInput)) {
                        Text("Join")
                    }
                }
                // One button per entry, in list order, so a name that appears twice in the list
                // gets two buttons.
                if (openedChannels.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("Windows:", style = MaterialTheme.typography.labelSmall)
                    openedChannels.forEach { ch ->
                        TextButton(onClick = MainScreenServerCardClosure1x1x3x1x1(onReopenWindow, ch)) { Text(ch) }
                    }
                }
            }
        }
    }
}

/**
 * Every field is held as text and converted only on Save. A new server starts with an empty form
 * and port 6667. Channels are shown joined by ", " and commands one per line. remember has no key,
 * so values are read from existing only when the dialog enters composition.
 */
@Composable
private fun ServerEditDialog(
    existing: ServerConfig?,
    onDismiss: () -> Unit,
    onSave: (ServerConfig) -> Unit
) {
    var label by remember { mutableStateOf(existing?.label ?: "") }
    var host by remember { mutableStateOf(existing?.host ?: "") }
    // Port stays a string while typing. Any text that does not parse as an Int, such as "66a7" or
    // "", is saved as 6667.
    var port by remember { mutableStateOf((existing?.port ?: 6667).toString()) }
    var useTls by remember { mutableStateOf(existing?.useTls ?: false) }
    var nick by remember { mutableStateOf(existing?.nick ?: "") }
    // Joining with ", " and the split-trim-filter on save round-trip cleanly: ["#a", "#b"] becomes
    // "#a, #b" and then ["#a", "#b"] again.
    var autoJoin by remember { mutableStateOf(existing?.autoJoinChannels?.joinToString(", ") ?: "") }
    var onConnectCommands by remember { mutableStateOf(existing?.onConnectCommands?.joinToString("\n") ?: "") }

    val focusManager = LocalFocusManager.current

    // Save keeps existing's id, so an edit replaces that server, while a new one gets a random
    // UUID. A blank label becomes "host:port", e.g. host "irc.x" with port "abc" gives
    // "irc.x:6667". Auto-join text " #a, ,#b " saves as ["#a", "#b"]. Save is enabled only when
    // host is not blank; nick and port are not checked. An outside click or Cancel calls onDismiss
    // and saves nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Add Server" else "Edit Server") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
                    // Tab moves focus to the next field instead of being typed into the current one.
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
                            // Only KeyDown is handled, so the matching Tab KeyUp is not consumed.
                            focusManager.moveFocus(FocusDirection.Next)
                            // Returning true consumes the Tab so no tab character reaches the
                            // focused field.
                            true
                        } else {
                            // Any other key is passed on to the focused field unchanged.
                            false
                        }
                    }
            ) {
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = { Text("Label (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it },
                    label = { Text("Host (e.g. irc.libera.chat)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = it },
                    label = { Text("Port (e.g. 6667, or 6697 with TLS)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = useTls, onCheckedChange = { useTls = it })
                    Text("Use TLS")
                }
                OutlinedTextField(
                    value = nick,
                    onValueChange = { nick = it },
                    label = { Text("Nick") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = autoJoin,
                    onValueChange = { autoJoin = it },
                    label = { Text("Auto-join channels (optional, comma-separated)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                // Done on this last field ends the form. minLines keeps the box three lines tall
                // even when it is empty.
                OutlinedTextField(
                    value = onConnectCommands,
                    onValueChange = { onConnectCommands = it },
                    label = { Text("On connect") },
                    placeholder = { Text("One command per line, sent automatically each connect (e.g. nickserv identify, a UMODE, etc). Optional.") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    minLines = 3
                )
                Text(
                    "Saved and sent automatically every time you connect, once the server finishes sending its MOTD and before auto-join. See the code comment on ServerRepository for a note on how this is (and isn't) protected at rest.",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val labelFinal = label.ifBlank { "$host:${port.toIntOrNull() ?: 6667}" }
                    onSave(
                        ServerConfig(
                            id = existing?.id ?: java.util.UUID.randomUUID().toString(),
                            label = labelFinal,
                            host = host,
                            port = port.toIntOrNull() ?: 6667,
                            useTls = useTls,
                            nick = nick,
                            autoJoinChannels = autoJoin.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                            // Split on \r\n, \r or \n so text with any line ending gives one command per line.
                            onConnectCommands = onConnectCommands
                                .split(Regex("\\r\\n|\\r|\\n"))
                                .map { it.trim() }
                                .filter { it.isNotEmpty() }
                        )
                    )
                },
                enabled = host.isNotBlank()
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
