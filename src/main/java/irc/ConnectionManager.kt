/*
 * Keeps one IrcConnection per server id and one map of chat buffers, which observers read as
 * StateFlows. Outgoing calls go through the server's connection, and chat and action sends also
 * add a local echo through addMessage. Incoming parsed lines arrive in handleLine, which picks a
 * buffer key for each command, then appends messages and rewrites user lists, the topic or the own
 * nick. addMessage hands each append to a coroutine and keeps at most one pending save job per
 * buffer. flushAllSaves cancels those jobs and writes every buffer to history directly, but only
 * after init has set historyRepo.
 */
package irc

import data.BufferKey
import data.ChannelBuffer
import data.ChannelUser
import data.IrcMessage
import data.MessageHistoryRepository
import data.MessageKind
import data.ServerConfig
import data.isChannelName
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide owner of live IRC connections and the in-memory chat message
 * buffers. ViewModels observe [buffers]/[statuses] (exposed as StateFlows).
 */
object ConnectionManager {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the other jobs launched in
     * this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by ServerConfig.id, so a server has at most one connection here, and connect replaces
     * it.
     */
    private val connections = ConcurrentHashMap<String, IrcConnection>()
    /**
     * Own nick per server: local echo reads it as the sender, and NICK handling compares against
     * it. setOwnNick writes it together with the observable copy.
     */
    private val ownNicks = ConcurrentHashMap<String, String>()

    /**
     * Stays null until init runs, and the ?. call in flushAllSaves then skips writing history.
     */
    internal var historyRepo: MessageHistoryRepository? = null

    /**
     * Each change swaps in a new immutable map. update may rerun its lambda when writes race, so
     * lambdas passed to it must have no side effects.
     */
    internal val _buffers = MutableStateFlow<Map<BufferKey, ChannelBuffer>>(emptyMap())
    val buffers: StateFlow<Map<BufferKey, ChannelBuffer>> = _buffers

    internal val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> = _statuses

    private val _ownNicks = MutableStateFlow<Map<String, String>>(emptyMap())
    val ownNicksFlow: StateFlow<Map<String, String>> = _ownNicks

    fun init(rootDir: File) {
        historyRepo = MessageHistoryRepository(rootDir)
    }

    /**
     * The plain map gives synchronous reads, and the flow gives observers the same values.
     */
    private fun setOwnNick(serverId: String, nick: String) {
        ownNicks[serverId] = nick
        _ownNicks.update { it + (serverId to nick) }
    }

    /**
     * There is no replay, so only current collectors receive a key. Up to 16 keys can be buffered
     * for slow collectors before an emit suspends.
     */
    internal val _newQueryBuffers = MutableSharedFlow<BufferKey>(extraBufferCapacity = 16)
    val newQueryBuffers: SharedFlow<BufferKey> = _newQueryBuffers

    fun connect(config: ServerConfig) {
        println("[connmgr-debug] connect(${config.id}) called - ${config.onConnectCommands.size} onConnectCommands")
        // Always replace any existing connection with one built from the
        // current config, so changed settings take effect.
        connections[config.id]?.let {
            println("[connmgr-debug] connect(${config.id}) - already connected, replacing with a fresh connection using the latest config")
            // The old connection is shut down before the map entry is overwritten, so it cannot
            // keep running unreferenced.
            it.disconnect()
        }
        // The configured nick is set before connecting, so echoes and NICK comparisons have a
        // value from the start.
        setOwnNick(config.id, config.nick)
        val conn = IrcConnection(
            config,
            scope,
            ConnectionManagerConnectConnClosure(config),
            ConnectionManagerConnectConnClosure2(config)
        )
        // The connection is stored before connect() runs, so connectionFor finds it while it is
        // still connecting.
        connections[config.id] = conn
        conn.connect()
    }

    fun disconnectAll() {
        connections.values.forEach { it.disconnect() }
        connections.clear()
        // Runs after every connection is closed, so buffered messages are written to history on
        // shutdown.
        flushAllSaves()
    }

    fun connectionFor(serverId: String): IrcConnection? = connections[serverId]

    fun sendChannelMessage(serverId: String, target: String, text: String) {
        // Without a connection nothing is sent, and no local echo is added either.
        connectionFor(serverId)?.sendMessage(target, text) ?: return
        // local echo
        val nick = ownNicks[serverId] ?: return
        addMessage(
            BufferKey(serverId, target),
            IrcMessage(System.currentTimeMillis(), MessageKind.CHAT, nick, text)
        )
    }

    fun sendChannelAction(serverId: String, target: String, action: String) {
        connectionFor(serverId)?.sendMessage(target, "\u0001ACTION $action\u0001") ?: return
        // local echo
        val nick = ownNicks[serverId] ?: return
        addMessage(
            BufferKey(serverId, target),
            IrcMessage(System.currentTimeMillis(), MessageKind.ACTION, nick, action)
        )
    }

    fun sendRaw(serverId: String, raw: String) {
        // No local echo is added, and nothing happens when the server has no connection.
        connectionFor(serverId)?.send(raw)
    }

    /**
     * Append a client-generated status line directly into [target]'s buffer,
     * exactly like any other system message.
     */
    fun addSystemMessage(
        serverId: String,
        target: String,
        text: String
    ) {
        // The sender is null because the client itself, not a user, produced the line.
        addMessage(
            BufferKey(serverId, target),
            IrcMessage(System.currentTimeMillis(), MessageKind.SYSTEM, null, text)
        )
    }

    /**
     * computeIfAbsent makes concurrent callers for the same key receive the same Mutex.
     */
    private val bufferMutexes = ConcurrentHashMap<BufferKey, Mutex>()

    // one Mutex per buffer, created lazily
    internal fun mutexFor(key: BufferKey): Mutex = bufferMutexes.computeIfAbsent(key, ConnectionManagerMutexForClosure)

    /**
     * One job per buffer key: while an entry exists, scheduleSave adds no new job for that key.
     */
    internal val pendingSaveJobs = ConcurrentHashMap<BufferKey, Job>()

    private fun addMessage(
        key: BufferKey,
        msg: IrcMessage
    ) {
        // The append runs later on the IO dispatcher, so the message may not be in _buffers when
        // this method returns.
        scope.launch(Dispatchers.IO, block = ConnectionManagerAddMessageClosure(key, msg))
        scheduleSave(key)
    }

    /** Start a save job for a buffer unless one is already pending for it. */
    private fun scheduleSave(key: BufferKey) {
        // computeIfAbsent builds a job only when the key has no entry, so a burst of messages to
        // one buffer leaves a single pending job.
        pendingSaveJobs.computeIfAbsent(key, ConnectionManagerScheduleSaveClosure(key))
    }

    /** Cancel all pending saves and write every buffer's messages to history right away. */
    private fun flushAllSaves() {
        pendingSaveJobs.values.forEach { it.cancel() }
        // Clearing the map lets the next addMessage for any buffer start a fresh save job.
        pendingSaveJobs.clear()
        // Writes a snapshot of the current map, so appends still queued on the IO dispatcher are
        // not included.
        _buffers.value.forEach { (key, buf) ->
            historyRepo?.saveMessages(key, buf.messages)
        }
    }

    private fun updateUsers(
        key: BufferKey,
        transform: (List<ChannelUser>) -> List<ChannelUser>
    ) {
        // A key with no buffer yet gets a new ChannelBuffer(key), so a user change can create a
        // channel buffer.
        _buffers.update { map ->
            val existing = map[key] ?: ChannelBuffer(key)
            map + (key to existing.copy(users = transform(existing.users)))
        }
    }

    internal fun handleLine(
        serverId: String,
        line: ParsedLine
    ) {
        val now = System.currentTimeMillis()
        // Falls back to the raw prefix when nickFromPrefix gives null, so nick is null only when
        // the line has no prefix.
        val nick = nickFromPrefix(line.prefix) ?: line.prefix
        when (line.command) {
/* NOTE that the nick stuff actually refers to the nick of whoever is writing the actual message */

            "PRIVMSG" -> {
                val target = line.params.getOrNull(0) ?: return
                val text = line.params.getOrNull(1) ?: return
                val isAction = text.startsWith("\u0001ACTION") && text.endsWith("\u0001")
                val body = if (isAction) text.removePrefix("\u0001ACTION ").removeSuffix("\u0001") else text
                // channel messages go to the channel buffer, private ones to the sender's buffer
                val bufferName = if (isChannelName(target)) target else (nick ?: target)
                addMessage(
                    BufferKey(serverId, bufferName),
                    IrcMessage(now, if (isAction) MessageKind.ACTION else MessageKind.CHAT, nick, body)
                )
            }
            "NOTICE" -> {
                val target = line.params.getOrNull(0) ?: return
                val text = line.params.getOrNull(1) ?: return
                val bufferName = if (isChannelName(target)) target else (nick ?: target)
                addMessage(
                    BufferKey(serverId, bufferName),
                    IrcMessage(now, MessageKind.NOTICE, nick, text)
                )
            }
            "JOIN" -> {
                val channel = line.params.getOrNull(0) ?: return
                addMessage(
                    BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.JOIN, nick, "$nick joined $channel")
                )
                // The user list changes only when the sender is known, but the join line is added
                // either way.
                if (nick != null) {
                    updateUsers(BufferKey(serverId, channel), ConnectionManagerHandleLineClosure(nick))
                }
            }
            "PART" -> {
                val channel = line.params.getOrNull(0) ?: return
                addMessage(
                    BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.PART, nick, "$nick left $channel")
                )
                if (nick != null) {
                    updateUsers(BufferKey(serverId, channel), ConnectionManagerHandleLineClosure2(nick))
                }
            }
            "QUIT" -> {
                // A QUIT adds no message line, it only removes the user.
                // remove the quitting user from every buffer of this server
                _buffers.update { map ->
                    map.mapValues { (key, buf) ->
                        if (key.serverId != serverId || nick == null) return@mapValues buf
                        // Buffers without the user are returned unchanged, so they keep the same
                        // object.
                        if (buf.users.none { it.nick == nick }) return@mapValues buf
                        buf.copy(users = buf.users.filterNot { it.nick == nick })
                    }
                }
            }
            "KICK" -> {
                val channel = line.params.getOrNull(0) ?: return
                val kicked = line.params.getOrNull(1) ?: return
                // A missing reason yields text like "bob was kicked by alice ()". The kicked nick
                // is also passed as the message's fifth argument.
                val reason = line.params.getOrNull(2) ?: ""
                addMessage(
                    BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.KICK, nick, "$kicked was kicked by $nick ($reason)", kicked)
                )
                updateUsers(BufferKey(serverId, channel), ConnectionManagerHandleLineClosure3(kicked))
            }
            "353" -> {
                // 353 :<names>
                val channel = line.params.getOrNull(2) ?: return
                // Example params: ["me", "=", "#kotlin", "@alice +bob carol"] give alice as op,
                // bob as voiced and carol as a plain user, with one leading prefix character
                // removed from each.
                val names = line.params.getOrNull(3) ?: return
                val combined = mutableListOf<ChannelUser>()
                for (raw in names.split(" ").filter { it.isNotBlank() }) {
                    when {
                        raw.startsWith("@") -> combined.add(ChannelUser(raw.removePrefix("@"), isOp = true))
                        raw.startsWith("+") -> combined.add(ChannelUser(raw.removePrefix("+"), isVoice = true))
                        else -> combined.add(ChannelUser(raw))
                    }
                }
                updateUsers(BufferKey(serverId, channel), ConnectionManagerHandleLineClosure6(combined))
            }
            "TOPIC" -> {
                val channel = line.params.getOrNull(0) ?: return
                val topic = line.params.getOrNull(1) ?: ""
                // The buffer's topic is set first, and then the change is logged as a message.
                _buffers.update { map ->
                    val key = BufferKey(serverId, channel)
                    val existing = map[key] ?: ChannelBuffer(key)
                    map + (key to existing.copy(topic = topic))
                }
                addMessage(
                    BufferKey(serverId, channel),
                    IrcMessage(now, MessageKind.TOPIC, nick, "$nick changed topic: $topic")
                )
            }
            "MODE" -> {
                val target = line.params.getOrNull(0) ?: return
                // Only targets beginning with '#' are handled; every other MODE line is dropped
                // without any message.
                if (!target.startsWith("#")) return
                val modeStr = line.params.getOrNull(1) ?: ""
                val modeTarget = line.params.getOrNull(2)
                addMessage(
                    BufferKey(serverId, target),
                    IrcMessage(now, MessageKind.MODE, nick, "$nick sets mode $modeStr ${modeTarget ?: ""}".trim())
                )
                // Only the exact strings +o, -o, +v and -v with a target change user flags. A
                // combined string like "+ov" is logged but leaves users unchanged.
                if (modeTarget != null && (modeStr == "+o" || modeStr == "-o" || modeStr == "+v" || modeStr == "-v")) {
                    updateUsers(BufferKey(serverId, target), ConnectionManagerHandleLineClosure4(modeTarget, modeStr))
                }
            }
            "NICK" -> {
                val oldNick = nick ?: return
                val newNick = line.params.getOrNull(0) ?: return
                // buffers of this server that list the renamed user
                val affectedKeys = _buffers.value
                    .filterKeys { it.serverId == serverId }
                    .filterValues { buf -> buf.users.any { it.nick == oldNick } }
                    .keys
                _buffers.update { map ->
                    map.mapValues { (key, buf) ->
                        if (key.serverId == serverId) {
                            if (buf.users.any { it.nick == oldNick }) {
                                buf.copy(
                                    users = buf.users.map { user ->
                                        if (user.nick == oldNick) user.copy(nick = newNick) else user
                                    }
                                )
                            } else {
                                buf
                            }
                        } else {
                            buf
                        }
                    }
                }
                affectedKeys.forEach { key ->
                    addMessage(
                        key,
                        IrcMessage(now, MessageKind.SYSTEM, null, "$oldNick is now known as $newNick")
                    )
                }
                // The own nick is updated only when the renamed user was us, so later echoes carry
                // the new nick.
                if (ownNicks[serverId] == oldNick) setOwnNick(serverId, newNick)
            }
        }
    }
}
