/*
 * Stores each buffer's messages as a JSON array, one file per server id and buffer name.
 * saveMessages keeps only the newest MESSAGE_HISTORY_CAP messages and replaces the whole file.
 * loadMessages reads it back through fromJson, the reverse of toJson. A missing or unparseable
 * file loads as an empty list.
 */
package data

import irc.MESSAGE_HISTORY_CAP
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Per-buffer JSON message persistence. History files live under
 * `rootDir/history/<serverId>__<bufferName>.json`.
 */
class MessageHistoryRepository(private val rootDir: File) {
    private fun fileFor(key: BufferKey): File {
        val dir = File(rootDir, "history")
        // The history directory is created on demand, so the first save for any buffer finds it in
        // place.
        if (!dir.exists()) dir.mkdirs()
        // ASCII letters and digits stay, '#' becomes an underscore and every other character "-"
        // with its six-digit hex code, so distinct names such as "#a-b" and "#a.b" get files of
        // their own.
        val safe = key.name.replace(Regex("[^a-zA-Z0-9]")) { if (it.value == "#") "_" else "-%06x".format(it.value.codePointAt(0)) }
        // The server id is not escaped; the double underscore separates it from the escaped name,
        // so server "s1" with "#chat" gives s1___chat.json.
        return File(dir, "${key.serverId}__$safe.json")
    }

    fun loadMessages(key: BufferKey): List<IrcMessage> {
        val file = fileFor(key)
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun saveMessages(key: BufferKey, messages: List<IrcMessage>) {
        val arr = JSONArray()
        // takeLast keeps the tail, so only the newest entries in list order are written.
        messages.takeLast(MESSAGE_HISTORY_CAP).forEach { arr.put(toJson(it)) }
        fileFor(key).writeText(arr.toString())
    }

    private fun toJson(m: IrcMessage) = JSONObject().apply {
        put("timestampMillis", m.timestampMillis)
        put("kind", m.kind.name)
        // Absent sender and target are written as JSON null, which fromJson maps back to null.
        put("sender", m.sender ?: JSONObject.NULL)
        put("rawText", m.rawText)
        put("target", m.target ?: JSONObject.NULL)
    }

    private fun fromJson(o: JSONObject) = IrcMessage(
        timestampMillis = o.optLong("timestampMillis", 0L),
        kind = try {
            // Unknown or missing kind names fall back to SYSTEM instead of failing the load.
            MessageKind.valueOf(o.optString("kind", MessageKind.SYSTEM.name))
        } catch (_: Exception) {
            MessageKind.SYSTEM
        },
        sender = o.optString("sender", null).takeIf { it != "null" },
        rawText = o.optString("rawText", ""),
        target = o.optString("target", null).takeIf { it != "null" },
    )
}
