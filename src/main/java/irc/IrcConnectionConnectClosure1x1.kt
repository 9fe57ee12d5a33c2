package irc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Fallback for servers that never send the numeric 376 (RPL_ENDOFMOTD) or
 * 422 (ERR_NOMOTD).  After 8 seconds, if [IrcConnection.runPostRegistration]
 * has not yet been run via the normal MOTD path, it runs anyway.
 */
internal class IrcConnectionConnectClosure1x1(
    private val connection: IrcConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancelling the scope during this delay skips the fallback entirely.
        delay(8000L)
        // The flag lets the normal MOTD path and this fallback run post-registration once between
        // them, as long as they do not run at the same moment.
        if (!connection.registeredHandled) {
            ircDebug(connection.config.id, "no 376/422 within 8s of connecting - running perform+rejoin anyway (fallback)")
            connection.runPostRegistration()
        }
    }
}
