package ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

// Downloads and decodes an image; null if loading or decoding fails.
internal suspend fun loadUrlImage(url: String): ImageBitmap? = try {
    // Blocking network read; any I/O or decode error yields null.
    org.jetbrains.skia.Image.makeFromEncoded(java.net.URL(url).readBytes()).toComposeImageBitmap()
} catch (e: Exception) {
    null
}
