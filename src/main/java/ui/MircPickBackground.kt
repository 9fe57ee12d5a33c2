/*
 * Switches the swatch picker so that the next pick sets the background color.
 */
package ui

import androidx.compose.runtime.MutableState

internal class MircPickBackground(private val pickingBg: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickingBg.value = true
    }
}
