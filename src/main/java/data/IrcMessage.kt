package data

// Single message line, with its raw text kept alongside
data class IrcMessage(
    val timestampMillis: Long,                 // millis in epoch
    val kind: MessageKind,                     // see differentiation in MessageKind.kt
    val sender: String?,             // nickname of sender, null if server
    val rawText: String,               // unparsed line, e.g ":sender NOTICE blah"
    val target: String? = null,          // channel name, target user; null if N/A
    //  tie-breaker for ordering when several messages land in the same millisecond.
    // By default each new IrcMessage gets a strictly-increasing seq from the global counter.
    val seq: Long = nextMessageSeq.getAndIncrement()
)
