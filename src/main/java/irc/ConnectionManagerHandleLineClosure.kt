/*
 * Appends a ChannelUser for nick to the list without checking for an existing entry.
 */
package irc

import data.ChannelUser

internal class ConnectionManagerHandleLineClosure(private val nick: String) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> =
        users + ChannelUser(nick)
}
