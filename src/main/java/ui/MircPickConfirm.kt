/*
 * Sends the chosen foreground and optional background to onPick, and does nothing while no
 * foreground is selected.
 */
package ui

import androidx.compose.runtime.MutableState

internal class MircPickConfirm(private val onPick: (Int, Int?) -> Unit, private val selectedFg: MutableState<Int?>, private val selectedBg: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        selectedFg.value?.let { fg -> onPick(fg, selectedBg.value) }
    }
}
