/*
 * Drops every user whose nick exactly equals nick, keeping the rest in their order.
 */
package irc

import data.ChannelUser

internal class ConnectionManagerHandleLineClosure2(private val nick: String) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> =
        users.filterNot { it.nick == nick }
}
