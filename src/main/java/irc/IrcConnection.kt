package irc

import data.ServerConfig
import java.io.BufferedWriter
import java.net.Socket
import java.util.Base64
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One live connection to an IRC server: registers with NICK/USER (SASL PLAIN through CAP when
 * saslUser and saslPass are set), answers PING, hands every parsed line to [onLine] and reports
 * its state through [onStatus].
 */
class IrcConnection(
    val config: ServerConfig,
    private val scope: CoroutineScope,
    private val onLine: (ParsedLine) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Written on the IO coroutine and read by send() from any thread, so both fields are volatile.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: BufferedWriter? = null
    private var readJob: Job? = null
    private var fallbackJob: Job? = null

    /**
     * Set when post-registration starts, by 376/422 or by the 8 s fallback, so it runs once.
     */
    @Volatile var registeredHandled = false
        private set

    /**
     * SASL is used only when both the user and the password are non-empty.
     */
    private val useSasl get() = !config.saslUser.isNullOrEmpty() && !config.saslPass.isNullOrEmpty()

    fun connect() {
        // The whole session runs in this one coroutine: it connects, registers, then reads until
        // the server closes or an error is thrown.
        readJob = scope.launch(Dispatchers.IO) {
            try {
                onStatus("Connecting to ${config.host}:${config.port}…")
                val s = if (config.useTls) {
                    SSLSocketFactory.getDefault().createSocket(config.host, config.port)
                } else {
                    Socket(config.host, config.port)
                }
                socket = s
                writer = s.getOutputStream().bufferedWriter(Charsets.UTF_8)
                val reader = s.getInputStream().bufferedReader(Charsets.UTF_8)
                onStatus("Connected")
                // CAP REQ before NICK/USER holds registration open until CAP END.
                if (useSasl) send("CAP REQ :sasl")
                send("NICK ${config.nick}")
                send("USER ${config.nick} 0 * :${config.nick}")
                // Launched only after NICK and USER are written, and cancelled in the finally
                // block when the read loop ends.
                fallbackJob = scope.launch(block = IrcConnectionConnectClosure1x1(this@IrcConnection))
                while (true) {
                    // A null from readLine means end of stream and ends the loop; a line with no
                    // command is skipped and never reaches onLine.
                    val line = parseLine(reader.readLine() ?: break) ?: continue
                    when (line.command) {
                        "PING" -> send("PONG :${line.params.lastOrNull() ?: ""}")
                        "CAP" -> when (line.params.getOrNull(1)) {
                            "ACK" -> send("AUTHENTICATE PLAIN")
                            "NAK" -> send("CAP END")
                        }
                        "AUTHENTICATE" -> if (line.params.firstOrNull() == "+") {
                            val token = "${config.saslUser}\u0000${config.saslUser}\u0000${config.saslPass}"
                            send("AUTHENTICATE " + Base64.getEncoder().encodeToString(token.toByteArray(Charsets.UTF_8)))
                        }
                        // SASL success or failure both end capability negotiation.
                        "903", "904", "905", "906", "907" -> send("CAP END")
                        "376", "422" -> if (!registeredHandled) runPostRegistration()
                    }
                    // Every parsed line reaches onLine, including PING and CAP, after this
                    // connection's own reply has been sent.
                    onLine(line)
                }
                onStatus("Disconnected: connection closed by server")
            } catch (e: Exception) {
                onStatus("Disconnected: ${e.message}")
            } finally {
                // Runs on a normal close, an exception or cancellation alike.
                fallbackJob?.cancel()
                socket?.close()
            }
        }
    }

    /**
     * Sends the on-connect commands in order, one raw line each (a leading '/' is dropped), then
     * joins each auto-join channel.
     */
    fun runPostRegistration() {
        // Set before anything is sent, so a 376/422 that arrives while this runs skips a second
        // run.
        registeredHandled = true
        config.onConnectCommands.forEach { send(it.removePrefix("/")) }
        config.autoJoinChannels.forEach { joinChannel(it) }
    }

    fun disconnect() {
        // QUIT goes out while the writer is still open. Closing the socket then makes the blocked
        // readLine throw, which ends the read loop.
        send("QUIT")
        fallbackJob?.cancel()
        socket?.close()
        readJob?.cancel()
    }

    /** Writes one raw line; nothing is sent before the socket is open or after it closed. */
    fun send(raw: String) {
        // Null until connect() has opened the socket.
        val w = writer ?: return
        try {
            // The read loop (PONG, CAP, AUTHENTICATE) and callers on other threads can write at
            // the same time. The lock keeps each line whole on the wire.
            synchronized(w) {
                w.write(raw + "\r\n")
                w.flush()
            }
        } catch (e: Exception) {
            // A failed write is only logged, and the caller is not told.
            ircDebug(config.id, "send failed: ${e.message}")
        }
    }

    /**
     * The text goes in the trailing parameter, so its spaces are kept.
     */
    fun sendMessage(target: String, text: String) = send("PRIVMSG $target :$text")

    fun joinChannel(channel: String) = send("JOIN $channel")

    /**
     * The reason is trailing, so it may contain spaces.
     */
    fun partChannel(target: String, reason: String) = send("PART $target :$reason")

    fun kick(channel: String, nick: String) = send("KICK $channel $nick")

    fun ban(channel: String, mask: String) = send("MODE $channel +b $mask")

    fun setMode(channel: String, mode: String, nick: String) = send("MODE $channel $mode $nick")
}

internal fun ircDebug(serverId: String, message: String) {
    println("[irc-debug] $serverId: $message")
}
