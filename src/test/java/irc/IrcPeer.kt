package irc

import data.ServerConfig
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** A loopback IRC server that the test drives line by line. */
class IrcPeer : AutoCloseable {
    /**
     * Port 0 picks a free port; loopback only, a backlog of 1, and accept gives up after 10 s
     * instead of hanging.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    private var socket: Socket? = null
    /**
     * Lazy, so the connection is accepted on the first read or send, after the client has
     * connected.
     */
    private val reader by lazy { accepted().getInputStream().bufferedReader() }
    private val writer by lazy { accepted().getOutputStream().bufferedWriter() }

    fun config(id: String, nick: String = "me", autoJoin: List<String> = emptyList(), onConnect: List<String> = emptyList()) =
        ServerConfig(id, id, "127.0.0.1", server.localPort, nick = nick, autoJoinChannels = autoJoin, onConnectCommands = onConnect)

    /**
     * Accepts once and reuses that socket; reads on it also time out after 10 s.
     */
    private fun accepted(): Socket = socket ?: server.accept().also { it.soTimeout = 10_000; socket = it }

    fun read(): String = reader.readLine()

    fun send(line: String) {
        // IRC lines end in CRLF; flushing sends each line immediately.
        writer.write(line + "\r\n")
        writer.flush()
    }

    /** Connects [config] through the manager and reads its NICK and USER lines. */
    fun register(config: ServerConfig) {
        ConnectionManager.connect(config)
        check(read() == "NICK ${config.nick}")
        check(read().startsWith("USER "))
    }

    override fun close() {
        // The socket is null if no client ever connected.
        socket?.close()
        server.close()
    }
}

/** Polls [check] until it holds, for up to five seconds. */
fun eventually(check: () -> Boolean) {
    // Wall-clock deadline, checked every 20 ms.
    val end = System.currentTimeMillis() + 5_000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 5 s")
        Thread.sleep(20)
    }
}
