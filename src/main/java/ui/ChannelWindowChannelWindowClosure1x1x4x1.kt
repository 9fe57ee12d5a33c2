/*
 * Gives the nick channel operator status (+o) in a fixed channel, and does nothing without a
 * connection.
 */
package ui

import irc.ConnectionManager

internal class ChannelWindowChannelWindowClosure1x1x4x1(
    private val serverId: String,
    private val channelName: String,
) : (String) -> Unit {
    override fun invoke(nick: String) {
        ConnectionManager.connectionFor(serverId)?.setMode(channelName, "+o", nick)
    }
}
