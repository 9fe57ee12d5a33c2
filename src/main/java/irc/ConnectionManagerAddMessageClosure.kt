package irc

import data.BufferKey
import data.ChannelBuffer
import data.IrcMessage
import data.isChannelName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Adds [message] to the buffer identified by [key], using a per-key [kotlinx.coroutines.sync.Mutex]
 * to serialise concurrent writes.  On the first message for a given buffer, historical messages
 * are loaded from the history repository so the scroll-back list starts from persisted history.
 *
 * After each write the in-memory list is capped at [MESSAGE_HISTORY_CAP] entries.
 */
internal class ConnectionManagerAddMessageClosure(
    private val key: BufferKey,
    private val message: IrcMessage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val lock = ConnectionManager.mutexFor(key)
        lock.withLock {
            val buffers = ConnectionManager._buffers.value
            val alreadyExists = buffers.containsKey(key)

            // History is loaded only while the buffer holds no message (a JOIN or NAMES reply may
            // have created it for its users first), so reloads never duplicate persisted messages
            // into a live list.
            val seeded = if (buffers[key]?.messages.isNullOrEmpty()) {
                ConnectionManager.historyRepo?.loadMessages(key) ?: emptyList()
            } else emptyList()

            // The update lambda may rerun on contention; seeded is computed outside so the
            // repository is read once per call.
            ConnectionManager._buffers.update { map ->
                val existing = map[key] ?: ChannelBuffer(key)
                val updated = buildList {
                    addAll(existing.messages.ifEmpty { seeded })
                    add(message)
                }.takeLast(MESSAGE_HISTORY_CAP)
                map + (key to existing.copy(messages = updated))
            }

            // Only fire for the first message to a query buffer we didn't
            // already know about. Channels are excluded.
            if (!alreadyExists && !isChannelName(key.name)) {
                ConnectionManager._newQueryBuffers.emit(key)
            }
        }
    }
}
