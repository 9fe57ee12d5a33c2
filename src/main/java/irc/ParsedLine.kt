package irc

/**
 * One line from the server: the optional prefix without its ':', the command (upper-cased) and
 * the parameters, with the trailing parameter (the one after " :") last.
 */
data class ParsedLine(
    val prefix: String?,
    val command: String,
    val params: List<String>,
)

/**
 * Parses a raw IRC line; IRCv3 message tags are skipped. Null for a line with no command.
 */
fun parseLine(raw: String): ParsedLine? {
    var rest = raw.trimEnd('\r', '\n')
    /**
     * A line made only of tags leaves an empty rest and parses to null.
     */
    if (rest.startsWith("@")) rest = rest.substringAfter(' ', "")
    var prefix: String? = null
    if (rest.startsWith(":")) {
        // The prefix runs to the first space; the command follows it.
        prefix = rest.substring(1).substringBefore(' ')
        rest = rest.substringAfter(' ', "")
    }
    // Everything after the first " :" is one parameter, spaces included.
    val trailingIdx = rest.indexOf(" :")
    val head = if (trailingIdx >= 0) rest.substring(0, trailingIdx) else rest
    val trailing = if (trailingIdx >= 0) rest.substring(trailingIdx + 2) else null
    /**
     * Empty pieces from repeated spaces are dropped.
     */
    val parts = head.split(' ').filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    /**
     * ":n!u@h PRIVMSG #c :hi there" gives prefix "n!u@h", command "PRIVMSG" and params ["#c", "hi
     * there"].
     */
    return ParsedLine(prefix, parts[0].uppercase(), parts.drop(1) + listOfNotNull(trailing))
}

/**
 * The nick of a "nick!user@host" prefix; null for a null prefix or one without '!', such as a
 * server name.
 */
fun nickFromPrefix(prefix: String?): String? =
    prefix?.takeIf { '!' in it }?.substringBefore('!')
