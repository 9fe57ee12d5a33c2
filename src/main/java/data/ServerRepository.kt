/*
 * Keeps the saved server list as one JSON array in servers.json under the root directory. Every
 * change loads the whole list, edits it in memory and rewrites the file through saveAll. saveAll
 * then limits the file's read and write permissions to the owner. If the file fails to parse, it
 * is renamed to a timestamped .bak copy and treated as empty, so callers see no servers.
 */
package data

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Persists saved servers as a JSON file in the given root directory.
 */
class ServerRepository(rootDir: File) {
    private val file = File(rootDir, "servers.json")

    fun loadAll(): List<ServerConfig> {
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            // An unreadable file is moved aside first, so the next save cannot overwrite the
            // servers it holds.
            file.renameTo(File(file.path + ".${System.currentTimeMillis()}.bak"))
            emptyList()
        }
    }

    fun saveAll(servers: List<ServerConfig>) {
        val arr = JSONArray()
        servers.forEach { arr.put(toJson(it)) }
        // The root directory is created when it does not yet exist, so the first save can write
        // the file.
        file.parentFile?.mkdirs()
        file.writeText(arr.toString())
        // Restrict file permissions where supported
        restrictToOwner(file)
    }

    fun upsert(server: ServerConfig) {
        // The onConnectCommands count is printed before the write, and again after reading the
        // entry back, so the two numbers can be compared on the console.
        println("[ServerRepository] upsert(${server.id}): saving ${server.onConnectCommands.size} onConnectCommands")
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == server.id }
        // An existing id is replaced in place and keeps its position; a new id is appended at the
        // end.
        if (idx >= 0) list[idx] = server else list.add(server)
        saveAll(list)
        // The file is read back here only to report what was persisted; nothing is returned.
        val reloaded = loadAll().firstOrNull { it.id == server.id }
        println("[ServerRepository] upsert(${server.id}): reloaded from disk ${reloaded?.onConnectCommands?.size} onConnectCommands")
    }

    fun remove(serverId: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        saveAll(loadAll().filterNot { it.id == serverId })
    }

    private fun restrictToOwner(file: File) {
        // Each pair first clears the permission for everyone, then grants it back to the owner
        // only; the boolean results are not checked.
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(false, false)
        file.setWritable(true, true)
    }

    private fun toJson(s: ServerConfig) = JSONObject().apply {
        put("id", s.id)
        put("label", s.label)
        put("host", s.host)
        put("port", s.port)
        put("useTls", s.useTls)
        put("nick", s.nick)
        put("autoJoinChannels", JSONArray(s.autoJoinChannels))
        put("saslUser", s.saslUser ?: JSONObject.NULL)
        put("saslPass", s.saslPass ?: JSONObject.NULL)
        put("onConnectCommands", JSONArray(s.onConnectCommands))
    }

    /**
     * Missing port, useTls or list fields fall back to defaults. A missing id, label, host or nick
     * throws instead, and loadAll handles that like an unreadable file. A stored JSON null for the
     * SASL fields reads back as the text "null", which takeIf turns back into null.
     */
    private fun fromJson(o: JSONObject) = ServerConfig(
        id = o.getString("id"),
        label = o.getString("label"),
        host = o.getString("host"),
        port = o.optInt("port", 6667),
        useTls = o.optBoolean("useTls", false),
        nick = o.getString("nick"),
        autoJoinChannels = fromJsonStrArray(o, "autoJoinChannels"),
        saslUser = o.optString("saslUser", null).takeIf { it != "null" },
        saslPass = o.optString("saslPass", null).takeIf { it != "null" },
        onConnectCommands = fromJsonStrArray(o, "onConnectCommands"),
    )

    /**
     * A missing key, or one that is not an array, yields an empty list.
     */
    private fun fromJsonStrArray(o: JSONObject, key: String): List<String> {
        val a = o.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }
}
