package data

// User in a channel's user list: nickname plus op/voice status
data class ChannelUser(
    val nick: String,     // display nickname as the server reported it
    val isOp: Boolean = false,     // channel operator (@ in IRC)
    val isVoice: Boolean = false     // has voice (+ in IRC)
)
