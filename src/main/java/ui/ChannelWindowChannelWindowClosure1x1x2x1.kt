/*
 * Kicks the given nick from a fixed channel, and sends nothing when connectionFor returns null.
 */
package ui

import irc.ConnectionManager

internal class ChannelWindowChannelWindowClosure1x1x2x1(
    private val serverId: String,
    private val channelName: String,
) : (String) -> Unit {
    override fun invoke(nick: String) {
        ConnectionManager.connectionFor(serverId)?.kick(channelName, nick)
    }
}
