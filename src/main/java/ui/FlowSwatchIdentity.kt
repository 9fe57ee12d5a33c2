package ui

import androidx.compose.ui.graphics.Color

// Leaves swatch colors unchanged.
internal object FlowSwatchIdentity : (Color) -> Color {
    /**
     * Passes each swatch color through unchanged where a color transform is required.
     */
    override fun invoke(c: Color): Color = c
}
