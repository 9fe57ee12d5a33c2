/*
 * Drops every user whose nick exactly equals the kicked nick, keeping the remaining order.
 */
package irc

import data.ChannelUser

internal class ConnectionManagerHandleLineClosure3(private val kicked: String) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> =
        users.filterNot { it.nick == kicked }
}
