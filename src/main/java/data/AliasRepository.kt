package data

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.Locale

// File location:
//   The bundled aliases.txt in `compose.application.resources.dir` when
//   that folder is writable, otherwise %APPDATA%\wIRC\aliases.txt
//     - Created on first init() with default content + a usage
//       explanation, if it doesn't exist.
//
// Supported alias kinds (line format: /name = type:target):
//   path:   target opens with Desktop.open  (folders in Explorer,
//           files in their default app)
//   url:    target opens with Desktop.browse  ({arg} is auto
//           URL-encoded so spaces/unicode/special chars don't break
//           the URI)
//   run:    target launches as a process via `cmd /c start`
//
// Substitution:
//   {arg} — replaced with the text passed after the command.
//   For `/url example.com`, `{arg}` => "example.com".
//   Empty-arg aliases (e.g. `/c`) just don't include the token.
//
// Built-ins are NOT aliasable — reload is reserved because it's the
// natural way to re-read the file after a manual edit.
object AliasRepository {
    private var aliases: Map<String, String> = emptyMap()

    /**
     * Set only by init(); reload() before init() throws UninitializedPropertyAccessException.
     */
    lateinit var activeFile: File
        private set

    fun init() {
        activeFile = resolveAliasFile()
        aliases = loadAliases(activeFile)
        println("[AliasRepository] Using aliases file: ${activeFile.absolutePath} (${aliases.size} aliases loaded)")
    }

    // Re-read the file. Returns the new alias count.
    fun reload(): Int {
        // Replaces the whole map; if the file was deleted this yields zero aliases rather than
        // keeping the old ones.
        aliases = loadAliases(activeFile)
        return aliases.size
    }

    // Look up `command` (lowercased here). If the alias runs, returns
    // true and the caller should not send the raw `/name args` anywhere
    // else. If no alias matches, returns false so the caller can
    // continue with the regular "send unknown command" path.
    fun tryRunAlias(command: String, args: String): Boolean {
        aliasDebug("tryRunAlias: command=\"$command\" args=\"$args\"")
        // Lowercased to match keys, which loadAliases stores lowercased.
        val key = command.lowercase()
        // Built-ins can't be overridden — reload is the only case here.
        if (key == RESERVED_RELOAD) return false

        val action = aliases[key] ?: run {
            aliasDebug("no alias matched for \"$key\"")
            return false
        }
        aliasDebug("matched \"$key\" -> \"$action\"")
        runAction(action, args)
        return true
    }

    // ---------- internals ----------

    private fun runAction(action: String, args: String) {
        // Split once on the first ':'. Validate quickly so a typo'd
        // alias line doesn't blow up later.
        val colonIdx = action.indexOf(':')
        // A line with no ':' is dropped silently; the caller still gets true because the alias key
        // matched.
        if (colonIdx < 0) return
        val type = action.substring(0, colonIdx).trim()
        val rawTarget = action.substring(colonIdx + 1).trim()
        // URL aliases need {arg} URL-encoded so the resulting URI is
        // valid; other types take the raw arg as-is (so paths with
        // backslashes, spaces, etc. survive untouched).
        val substitutedArg = if (type == "url") encodeArgForUrl(args) else args
        // Every occurrence of {arg} is replaced. A target without {arg} ignores the args entirely,
        // so "/c foo" still opens C:\.
        val target = if ("{arg}" in rawTarget) {
            rawTarget.replace("{arg}", substitutedArg)
        } else {
            rawTarget
        }
        aliasDebug("type=\"$type\" rawTarget=\"$rawTarget\" substitutedArg=\"$substitutedArg\" -> target=\"$target\"")
        // Covers "/url" with no args: "url:{arg}" becomes "", and nothing is opened.
        if (target.isBlank()) return

        try {
            when (type) {
                "path" -> {
                    aliasDebug("Desktop.open(File(\"$target\"))")
                    Desktop.getDesktop().open(File(target))
                }
                "url" -> {
                    aliasDebug("Desktop.browse(URI(\"$target\"))")
                    Desktop.getDesktop().browse(URI(target))
                }
                "run" -> {
                    // `start ""` is the Windows idiom for "do the
                    // shell-default thing for this string": lets us
                    // launch a .bat, a .lnk, or a bare command name
                    // without having to know which.
                    aliasDebug("ProcessBuilder start \"$target\"")
                    // The empty quoted string fills start's window-title slot; without it start
                    // would take a quoted target as the title and launch nothing.
                    ProcessBuilder("cmd", "/c", "start", "\"\"", target).start()
                }
                else -> {
                    println("[AliasRepository] Unknown alias action type '$type' in \"$action\"")
                }
            }
        } catch (e: Exception) {
            println("[AliasRepository] Failed to run alias action \"$action\" (target=\"$target\"): ${e.message}")
        }
    }

    // URL-encode an arg so the resulting URI is valid even when the
    // user passes spaces or special characters. Spaces become '+'
    // (matching how HTML form posts encode them) rather than '%20'.
    private fun encodeArgForUrl(args: String): String {
        val safe = "-_.~:/?#[]@!\$&'()*+,;=%"   // chars allowed in a URL we typically want to keep
        val sb = StringBuilder()
        for (c in args) {
            when {
                // Encoded before the '+' check, so a literal '+' in the arg stays '+' and reads
                // back as a space in a query string.
                c == ' ' -> sb.append('+')
                // Only ASCII letters and digits pass through; non-ASCII letters like "é" fall to
                // URLEncoder and become "%C3%A9".
                c.isLetterOrDigit() && c.code < 128 -> sb.append(c)
                // '%' is kept as-is, so an arg that is already percent-encoded is not encoded
                // twice; "a%20b" stays "a%20b".
                c in safe -> sb.append(c)
                else -> sb.append(URLEncoder.encode(c.toString(), "UTF-8"))
            }
        }
        return sb.toString()
    }

    private fun loadAliases(file: File): Map<String, String> {
        if (!file.exists()) return emptyMap()
        val out = mutableMapOf<String, String>()
        file.readLines().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
            val eqIdx = trimmed.indexOf('=')
            if (eqIdx < 0) return@forEach
            // "/Blog = ..." and "blog = ..." both load as "blog". Names are split at the first
            // '=', so an '=' can appear in the action but not in the name.
            val name = trimmed.substring(0, eqIdx).trim().removePrefix("/").lowercase()
            val action = trimmed.substring(eqIdx + 1).trim()
            if (name.isEmpty() || action.isEmpty()) return@forEach
            // Checked here and again in tryRunAlias, so /reload reaches the built-in even if the
            // file defines it.
            if (name == RESERVED_RELOAD) return@forEach   // never let the file shadow /reload
            // A later line with the same name replaces the earlier one.
            out[name] = action
        }
        return out
    }

    private fun resolveAliasFile(): File {
        // Primary location, used when we can't find a bundled
        // aliases.txt to seed from.
        val userCopy = File(File(appDataRoot(), "wIRC"), "aliases.txt")

        // Look for the bundled file shipped with the packaged app.
        // Compose Desktop sets `compose.application.resources.dir`
        // on native builds. We use that file in place when the
        // folder is writable, and only fall back to "copy to %APPDATA%"
        // when the install dir is write-protected.
        val resDir = System.getProperty("compose.application.resources.dir")?.let { File(it) }
        if (resDir != null) {
            val packaged = File(resDir, "aliases.txt")
            if (packaged.exists()) {
                // Probed on the folder, not on aliases.txt itself, so a read-only file in a
                // writable folder is still chosen.
                val writable = isDirectoryWritable(packaged.parentFile)
                if (writable) return packaged
                println("[AliasRepository] ${packaged.absolutePath} is not writable (Program Files protection) - falling back to ${userCopy.absolutePath}")
                // An existing user copy is left alone so their edits survive.
                if (!userCopy.exists()) {
                    userCopy.parentFile?.mkdirs()
                    try {
                        // copyTo throws if the target exists; the exists check above keeps that
                        // path for real copy failures.
                        packaged.copyTo(userCopy)
                    } catch (e: Exception) {
                        println("[AliasRepository] Couldn't copy bundled aliases.txt (${e.message}) - writing default starter content instead")
                        // The seed file is written only when missing, so later edits are never
                        // overwritten by defaults.
                        userCopy.writeText(defaultAliasesContent)
                    }
                }
                return userCopy
            }
        }

        // No bundled file found. Materialize defaults in %APPDATA%\wIRC
        // so the user has somewhere to edit from.
        if (!userCopy.exists()) {
            userCopy.parentFile?.mkdirs()
            // writeText throws if the folder cannot be created; that exception escapes init().
            userCopy.writeText(defaultAliasesContent)
        }
        return userCopy
    }

    private fun appDataRoot(): File {
        // %APPDATA% if set; otherwise $HOME/AppData/Roaming.
        val appData = System.getenv("APPDATA")
        // An empty APPDATA value is used as-is, giving a path relative to the working directory.
        if (appData != null) return File(appData)
        return File(System.getProperty("user.home"), "AppData/Roaming")
    }

    // Probe whether `dir` is writable by the current process by
    // attempting to create + delete a tiny scratch file.
    private fun isDirectoryWritable(dir: File?): Boolean {
        if (dir == null) return false
        return try {
            // nanoTime in the name keeps two probes from clashing over one leftover file.
            val probe = File(dir, ".wirc_write_test_${System.nanoTime()}.tmp")
            // Any IOException here means not writable; delete() failing is ignored and leaves the
            // probe file behind.
            probe.writeText("")
            probe.delete()
            true
        } catch (e: Exception) {
            false
        }
    }
}

private val RESERVED_RELOAD = "reload"

// Default aliases.txt content written when no usable file exists.
// One alias per line: `/name = type:target`. Supported types are
// path: / url: / run: — see comment at top of AliasRepository.kt.
private val defaultAliasesContent: String = """
# wIRC alias commands. One alias per line: /name = type:target
#   path:X   opens X (a file or folder) in Explorer
#   url:X    opens X in the default browser
#   run:X    launches X as a process
# {arg} in the target is replaced with whatever text follows the command.
/c = path:C:\
/blog = url:https://journal.example
/url = url:{arg}
""".trimIndent() + "\n"

private fun aliasDebug(msg: String) {
    println("[alias-debug] $msg")
}
