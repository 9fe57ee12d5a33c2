/*
 * Launches an IO job that, after SAVE_DEBOUNCE_MS, clears its pending entry and saves key's
 * messages.
 */
package irc

import data.BufferKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ConnectionManagerScheduleSaveClosure(private val key: BufferKey) : (BufferKey) -> Job {
    override fun invoke(bufferKey: BufferKey): Job =
        ConnectionManager.scope.launch(Dispatchers.IO) {
            delay(SAVE_DEBOUNCE_MS)
            ConnectionManager.pendingSaveJobs.remove(key)
            // Read after the delay, so it saves the latest list; no buffer means an empty list.
            val messages = ConnectionManager._buffers.value[key]?.messages ?: emptyList()
            ConnectionManager.historyRepo?.saveMessages(key, messages)
        }
}
