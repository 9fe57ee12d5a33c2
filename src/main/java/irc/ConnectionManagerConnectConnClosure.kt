/*
 * Forwards each parsed line to ConnectionManager.handleLine, tagged with this server config's id.
 */
package irc

import data.ServerConfig

internal class ConnectionManagerConnectConnClosure(private val config: ServerConfig) : (ParsedLine) -> Unit {
    override fun invoke(line: ParsedLine) {
        ConnectionManager.handleLine(config.id, line)
    }
}
