/*
 * Callback that ends the Compose application through its captured application scope.
 */
import androidx.compose.ui.window.ApplicationScope

class ComposableSingletonsMainKtClosure1x2x1(private val applicationScope: ApplicationScope) : () -> Unit {
    override fun invoke() = applicationScope.exitApplication()
}
