/*
 * Bans a nick from a fixed channel with a mask matching any user and host, for example alice
 * becomes alice!*@*.
 */
package ui

import irc.ConnectionManager

internal class ChannelWindowChannelWindowClosure1x1x3x1(
    private val serverId: String,
    private val channelName: String,
) : (String) -> Unit {
    override fun invoke(nick: String) {
        ConnectionManager.connectionFor(serverId)?.ban(channelName, "$nick!*@*")
    }
}
