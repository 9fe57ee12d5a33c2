/*
 * A no-op click handler for places that need a non-null callback.
 */
package ui

internal object EmptyClick : () -> Unit {
    override fun invoke() {
    }
}
