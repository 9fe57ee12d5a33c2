/*
 * Turns a chosen swatch index into a translucent ARGB color, reports it, then dismisses.
 */
package ui

import androidx.compose.ui.graphics.toArgb

internal class MentionSwatchPicked(private val onPick: (Int) -> Unit, private val onDismiss: () -> Unit) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        // This throws if no swatch has idx.
        val rgb = mircSwatches.first { (i, _) -> i == idx }.second.toArgb() and 0xFFFFFF
        // Swatch color with alpha 0x40
        onPick(0x40000000 or rgb)
        onDismiss()
    }
}
