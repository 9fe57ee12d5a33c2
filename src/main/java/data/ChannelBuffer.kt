package data

// State for one channel buffer (or a query-private-message buffer)
data class ChannelBuffer(
    val key: BufferKey,            // id of the server + channel/target name
    val messages: List<IrcMessage> = emptyList(),
    val users: List<ChannelUser> = emptyList(),
    val topic: String = ""
)
