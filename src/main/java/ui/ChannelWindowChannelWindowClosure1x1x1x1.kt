package ui

import data.AliasRepository
import data.BufferKey

import irc.ConnectionManager

import java.util.Locale

/**
 * Handles text typed into a channel (or PM) input box:
 *
 *   • Plain text → PRIVMSG to the channel / PM
 *   • user aliases via [AliasRepository]
 *   • Built-in commands: /me /msg /join /part /close /exit /nick /quit /reload
 *   • Unknown /commands → raw IRC passthrough
 */
internal class ChannelWindowChannelWindowClosure1x1x1x1(
    private val serverId:     String,
    private val channelName:  String,
    private val onCloseSelf:  () -> Unit,
    private val onQuitApp:    () -> Unit,
    private val onOpenBuffer: (BufferKey) -> Unit,
) : (String) -> Unit {

    override fun invoke(text: String) {
        if (text.startsWith("/")) {
            val withoutSlash = text.substring(1)
            val spaceIdx     = withoutSlash.indexOf(' ')
            // Locale.ROOT keeps matching locale-independent, so "/join" becomes "JOIN" even under
            // locales with special case rules for i.
            val verb         = (if (spaceIdx >= 0) withoutSlash.substring(0, spaceIdx)
                                else withoutSlash).uppercase(Locale.ROOT)
            // rawArgs keeps its spacing for aliases and QUIT text; the trimmed args are used for
            // the other commands.
            val rawArgs      = if (spaceIdx >= 0) withoutSlash.substring(spaceIdx + 1) else ""
            val args         = rawArgs.trim()

            when {
                // RELOAD is checked before aliases so no alias can shadow it.
                verb == "RELOAD" -> {
                    val count = AliasRepository.reload()
                    ConnectionManager.addSystemMessage(
                        serverId, channelName, "Aliases reloaded ($count aliases loaded)",
                    )
                }
                // Aliases are tried before the other built-ins, so an alias named ME, MSG, JOIN
                // and so on overrides them.
                AliasRepository.tryRunAlias(verb, rawArgs) -> { /* alias executed */ }
                verb == "ME"    -> ConnectionManager.sendChannelAction(serverId, channelName, args)
                verb == "MSG" -> {
                    // "/msg nick hello there" sends "hello there" to nick; with no space after the
                    // target nothing is sent.
                    val si = args.indexOf(' ')
                    if (si >= 0) ConnectionManager.sendChannelMessage(
                        serverId, args.substring(0, si), args.substring(si + 1),
                    )
                }
                verb == "JOIN"  -> { ConnectionManager.sendRaw(serverId, "JOIN $args"); onOpenBuffer(BufferKey(serverId, args)) }
                verb == "PART" || verb == "CLOSE" || verb == "EXIT" -> {
                    val target = args.ifBlank { channelName }
                    ConnectionManager.connectionFor(serverId)?.partChannel(target, "leaving")
                    // Parting another channel by name keeps this window open.
                    if (args.isBlank() || target == channelName) onCloseSelf()
                }
                verb == "NICK"  -> ConnectionManager.sendRaw(serverId, "NICK $args")
                // /quit disconnects every server and exits; with text, this server first gets the
                // text as its QUIT reason.
                verb == "QUIT" && rawArgs.isBlank() -> { ConnectionManager.disconnectAll(); onQuitApp() }
                verb == "QUIT"  -> { ConnectionManager.sendRaw(serverId, "QUIT :$rawArgs"); ConnectionManager.disconnectAll(); onQuitApp() }
                else            -> ConnectionManager.sendRaw(serverId, "$verb $args".trim())
            }
        } else {
            ConnectionManager.sendChannelMessage(serverId, channelName, text)
        }
    }
}
