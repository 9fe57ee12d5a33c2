/*
 * Merges parsedUsers in, keeping the existing entry whenever a nick appears in both lists.
 */
package irc

import data.ChannelUser

internal class ConnectionManagerHandleLineClosure6(
    private val parsedUsers: List<ChannelUser>,
) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(existing: List<ChannelUser>): List<ChannelUser> =
        (existing + parsedUsers).distinctBy { it.nick }
}
