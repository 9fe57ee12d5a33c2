/*
 * Maps a message to its seq value, keeping no state.
 */
package ui

import data.IrcMessage

internal object ChannelScreenChannelScreenClosure5x1x2x1x1x1x1 : (IrcMessage) -> Any {
    override fun invoke(msg: IrcMessage): Any = msg.seq
}
