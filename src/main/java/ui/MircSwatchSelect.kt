/*
 * Records a tapped swatch index as background while pickingBg is true, else as foreground;
 * pickingBg stays set afterwards.
 */
package ui

import androidx.compose.runtime.MutableState

internal class MircSwatchSelect(private val pickingBg: MutableState<Boolean>, private val selectedBg: MutableState<Int?>, private val selectedFg: MutableState<Int?>) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        if (pickingBg.value) {
            selectedBg.value = idx
        } else {
            selectedFg.value = idx
        }
    }
}
