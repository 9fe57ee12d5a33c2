/*
 * Shutdown callback that calls ConnectionManager.disconnectAll and only afterwards exits the
 * Compose application through its scope.
 */
import androidx.compose.ui.window.ApplicationScope
import irc.ConnectionManager

class ComposableSingletonsMainKtShutdownAppClosure1x1x1(private val applicationScope: ApplicationScope) : () -> Unit {
    override fun invoke() {
        ConnectionManager.disconnectAll()
        applicationScope.exitApplication()
    }
}
