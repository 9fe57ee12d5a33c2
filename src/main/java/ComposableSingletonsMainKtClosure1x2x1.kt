import androidx.compose.ui.window.ApplicationScope

/**
 * Exits the whole application rather than closing one window.
 */
class ComposableSingletonsMainKtClosure1x2x1(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() = receiver.exitApplication()
}
