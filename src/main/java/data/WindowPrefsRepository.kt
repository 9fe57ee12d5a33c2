/*
 * Keeps each buffer's display settings in the in-memory map `stored`, loaded once from
 * window_prefs.json at construction, and hands out one cached StateFlow per buffer key. Every
 * setter funnels through `update`, which, under a single lock, copies the current value with one
 * field changed, replaces the map entry, pushes it to that buffer's flow and rewrites the whole
 * file. Buffers with no saved entry read as defaults and reach the file only after their first
 * change.
 */
package data

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Per-buffer display preferences, persisted as a single JSON file and
 * surfaced as `StateFlow<WindowDisplaySettings>` per buffer.
 */
class WindowPrefsRepository(rootDir: File) {

    private val file = File(rootDir, "window_prefs.json")
    private val lock = Any()
    private val flows = ConcurrentHashMap<String, MutableStateFlow<WindowDisplaySettings>>()
    /**
     * Property initializers run in declaration order, so `file` must stay declared above this line
     * or `loadAll` would read it before it is set.
     */
    private var stored: MutableMap<String, WindowDisplaySettings> = loadAll()

    /**
     * Every caller for the same key gets a read-only view of the same flow, so a setter's change
     * reaches all of them.
     */
    fun settingsFor(bufferKeyId: String): StateFlow<WindowDisplaySettings> =
        flowFor(bufferKeyId).asStateFlow()

    fun setAlpha(bufferKeyId: String, alpha: Float) =
        update(bufferKeyId) { it.copy(backgroundAlpha = alpha) }

    fun setTextColorMircIndex(bufferKeyId: String, index: Int) =
        update(bufferKeyId) { it.copy(textColorMircIndex = index) }

    fun setFontSize(bufferKeyId: String, fontSize: Float) =
        update(bufferKeyId) { it.copy(fontSize = fontSize) }

    fun setShowUserList(bufferKeyId: String, show: Boolean) =
        update(bufferKeyId) { it.copy(showUserList = show) }

    fun setMentionHighlightColor(bufferKeyId: String, colorArgb: Int) =
        update(bufferKeyId) { it.copy(mentionHighlightColorArgb = colorArgb) }

    fun setNickColorsEnabled(bufferKeyId: String, enabled: Boolean) =
        update(bufferKeyId) { it.copy(nickColorsEnabled = enabled) }

    fun setShowImagePreviews(bufferKeyId: String, show: Boolean) =
        update(bufferKeyId) { it.copy(showImagePreviews = show) }

    private fun flowFor(bufferKeyId: String) =
        flows.getOrPut(bufferKeyId) {
            // Seeds a new flow from the saved entry, or from defaults when the key was never
            // stored.
            MutableStateFlow(stored[bufferKeyId] ?: WindowDisplaySettings())
        }

    private fun update(
        bufferKeyId: String,
        transform: (WindowDisplaySettings) -> WindowDisplaySettings
    ) {
        // Holding the lock across read, transform and write stops two concurrent setters from
        // losing one another's change and keeps file writes from interleaving.
        synchronized(lock) {
            val current = stored[bufferKeyId] ?: WindowDisplaySettings()
            val next = transform(current)
            stored[bufferKeyId] = next
            flowFor(bufferKeyId).value = next
            persist()
        }
    }

    private fun loadAll(): MutableMap<String, WindowDisplaySettings> {
        // No file yet means every buffer starts with defaults.
        if (!file.exists()) return mutableMapOf()
        return try {
            val root = JSONObject(file.readText())
            val out = mutableMapOf<String, WindowDisplaySettings>()
            for (k in root.keys()) {
                // A value that is not a JSON object throws here, and the catch then discards the
                // entire file, not just that entry.
                val o = root.getJSONObject(k)
                out[k] = WindowDisplaySettings(
                    backgroundAlpha = o.optDouble("backgroundAlpha", 0.85).toFloat(),
                    textColorMircIndex = o.optInt("textColorMircIndex", 0),
                    fontSize = o.optDouble("fontSize", 14.0).toFloat(),
                    showUserList = o.optBoolean("showUserList", true),
                    mentionHighlightColorArgb =
                        o.optLong("mentionHighlightColorArgb", 0x40FFA500).toInt(),
                    nickColorsEnabled = o.optBoolean("nickColorsEnabled", true),
                    showImagePreviews = o.optBoolean("showImagePreviews", false)
                )
            }
            out
        } catch (e: Exception) {
            // Unreadable or malformed file: start over with no stored prefs.
            mutableMapOf()
        }
    }

    private fun persist() {
        val root = JSONObject()
        for ((id, s) in stored) {
            val o = JSONObject()
            // Floats go out as doubles and come back through optDouble and toFloat.
            o.put("backgroundAlpha", s.backgroundAlpha.toDouble())
            o.put("textColorMircIndex", s.textColorMircIndex)
            o.put("fontSize", s.fontSize.toDouble())
            o.put("showUserList", s.showUserList)
            o.put("mentionHighlightColorArgb", s.mentionHighlightColorArgb)
            o.put("nickColorsEnabled", s.nickColorsEnabled)
            o.put("showImagePreviews", s.showImagePreviews)
            root.put(id, o)
        }
        file.parentFile?.mkdirs()
        // Each persist replaces the file with the full map, not just the buffer that changed.
        file.writeText(root.toString())
    }
}

/**
 * Stable per-buffer identity used as the prefs key.
 */
fun BufferKey.storageId(): String = "${serverId}__$name"
