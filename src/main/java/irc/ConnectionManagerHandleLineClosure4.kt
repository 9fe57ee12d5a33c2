/*
 * Sets or clears the op or voice flag of users whose nick equals modeTarget.
 */
package irc

import data.ChannelUser

internal class ConnectionManagerHandleLineClosure4(
    private val modeTarget: String,
    private val modeStr: String,
) : (List<ChannelUser>) -> List<ChannelUser> {
    /**
     * Only an exact +o, +v, -o or -v changes a flag; any other modeStr leaves users unchanged.
     */
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> = users.map { u ->
        if (u.nick != modeTarget) u
        else when (modeStr) {
            "+o" -> u.copy(isOp = true)
            "+v" -> u.copy(isVoice = true)
            "-o" -> u.copy(isOp = false)
            "-v" -> u.copy(isVoice = false)
            else -> u
        }
    }
}
