/*
 * Holds up to 100 bitmaps or null entries, shared across threads through synchronized accessors.
 */
package ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * In-memory LRU image cache keyed by URL.
 */
internal object ImageCache {
    private const val MAX_ENTRIES = 100

    /**
     * With access order set to true, reads move entries to the tail, so the 101st entry evicts the
     * least recently used one.
     */
    private val map = object : LinkedHashMap<String, ImageBitmap?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>?): Boolean =
            size > MAX_ENTRIES
    }

    @Synchronized fun get(url: String): ImageBitmap? = map[url]
    /**
     * Only this call tells a stored null apart from an absent URL.
     */
    @Synchronized fun contains(url: String): Boolean = map.containsKey(url)
    @Synchronized fun put(url: String, bitmap: ImageBitmap?) { map[url] = bitmap }
}
