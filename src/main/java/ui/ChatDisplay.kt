package ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import irc.mircPalette

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.awt.Desktop
import java.net.URI

/**
 * The 16 mIRC colours as (index, colour) pairs, in index order.
 */
val mircSwatches: List<Pair<Int, Color>> = mircPalette.mapIndexed { index, color -> index to color }

/**
 * True when ownNick appears in text as a whole word, ignoring case; a blank ownNick never matches.
 */
fun isMention(ownNick: String, text: String): Boolean {
    // The nick is escaped because characters such as '[' or '^' are regex syntax. Lookarounds are
    // used instead of \b, which would fail for a nick that starts or ends with a non-word
    // character.
    if (ownNick.isBlank()) return false
    // Word characters on either side mean the nick is only part of a longer word.
    return Regex("(?<!\\w)${Regex.escape(ownNick)}(?!\\w)", RegexOption.IGNORE_CASE).containsMatchIn(text)
}

/**
 * The same nick always gets the same hue; saturation and lightness keep it readable on black.
 */
fun colorForNick(nick: String): Color =
    Color.hsl(Math.floorMod(nick.hashCode(), 360).toFloat(), 0.7f, 0.65f)

// The nick as shown in a message row; rows add their own spacing and markers around it.
fun displayNick(nick: String): String = nick

/**
 * Opens url in the system browser; failures are only printed.
 */
fun openUrlInBrowser(url: String) {
    try {
        // Both checks are needed: desktop support alone does not guarantee the browse action.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            // A malformed URL throws here and is caught below.
            Desktop.getDesktop().browse(URI(url))
        } else {
            println("[ui] Opening links is not supported here: $url")
        }
    } catch (e: Exception) {
        println("[ui] Failed to open $url: ${e.message}")
    }
}

/**
 * Inline preview of the image at url, loaded once off the UI thread and kept in ImageCache. Shows
 * "loading…" until the load ends; a failed load is cached as null and shows nothing.
 */
@Composable
fun UrlImagePreview(url: String, modifier: Modifier, onClick: () -> Unit) {
    // remember(url) starts fresh when the URL changes and begins with whatever is cached.
    var image by remember(url) { mutableStateOf(ImageCache.get(url)) }
    // contains tells a cached failed load (null) apart from one that has not finished.
    var loaded by remember(url) { mutableStateOf(ImageCache.contains(url)) }
    LaunchedEffect(url) {
        // Skips the load when any result, even a failure, is already cached.
        if (!ImageCache.contains(url)) {
            val bitmap = withContext(Dispatchers.IO) { loadUrlImage(url) }
            ImageCache.put(url, bitmap)
            image = bitmap
            loaded = true
        }
    }
    val bitmap = image
    if (bitmap != null) {
        Image(bitmap, contentDescription = url, modifier = modifier.clickable(onClick = onClick))
    } else if (!loaded) {
        Text("loading…", modifier = modifier, color = Color.Gray, fontSize = 11.sp)
    }
}
