/*
 * Keeps a swatch color's RGB but replaces its alpha with a fixed low value.
 */
package ui

import androidx.compose.ui.graphics.Color

internal object MentionSwatchDimmer : (Color) -> Color {
    override fun invoke(c: Color): Color = c.copy(alpha = 0.2509804f)
}
