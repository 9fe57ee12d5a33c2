/*
 * Callback that exits the Compose application through the captured application scope.
 */
import androidx.compose.ui.window.ApplicationScope

class ComposableSingletonsMainKtClosure1x4x3x1(private val applicationScope: ApplicationScope) : () -> Unit {
    override fun invoke() = applicationScope.exitApplication()
}
