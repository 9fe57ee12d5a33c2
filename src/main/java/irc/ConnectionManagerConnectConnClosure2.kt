/*
 * Stores msg as this server's status, replacing any earlier entry under the same config id.
 */
package irc

import data.ServerConfig
import kotlinx.coroutines.flow.update

internal class ConnectionManagerConnectConnClosure2(private val config: ServerConfig) : (String) -> Unit {
    override fun invoke(msg: String) {
        ConnectionManager._statuses.update { it + (config.id to msg) }
    }
}
