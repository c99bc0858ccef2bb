package unnamed

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Locale

/**
 * Over a Context: the app's stored settings (files under filesDir/meridian, prefs "meridian" in
 * [values]). Over a config text: the parsed tunnel config, [Interface] lines in [sections] and the
 * lines of each [Peer] in [values].
 */
class ConfigStore {
    /**
     * Null when built from config text; only the Context form has a directory to read or write
     * files in.
     */
    private val dir: File?
    @JvmField val sections: Any?
    @JvmField val values: Any?

    constructor(context: Context) {
        dir = File(context.filesDir, "meridian").apply { mkdirs() }
        sections = null
        values = context.getSharedPreferences("meridian", Context.MODE_PRIVATE) as SharedPreferences
    }

    constructor(text: String) {
        dir = null
        val iface = ArrayList<String>()
        val peers = ArrayList<MutableList<String>>()
        var section = ""
        for (raw in text.lines()) {
            // Everything after '#' is dropped, then the line is trimmed; blank results are
            // skipped.
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            if (line.startsWith("[")) {
                // Headers are compared in lower case, so "[Peer]" and "[PEER]" both open a peer.
                section = line.lowercase(Locale.ROOT)
                // Each [Peer] header starts its own line list, so several peers stay apart in the
                // order they appear.
                if (section == "[peer]") peers.add(ArrayList())
                continue
            }
            // Lines before the first header, or under any other header, are dropped.
            when (section) {
                "[interface]" -> iface.add(line)
                "[peer]" -> peers.last().add(line)
            }
        }
        sections = iface
        values = peers
    }

    fun readFile(name: String): String? = File(dir, name).takeIf { it.isFile }?.readText()

    /** Writes the named file; a null [value] deletes it. */
    fun write(name: String, value: String?) {
        val file = File(dir, name)
        if (value == null) file.delete() else file.writeText(value)
    }

    /** The stored device, or null when none is stored. */
    fun storedDevice(): PairingToken? = readFile("device-code")?.trim()?.takeIf { it.isNotEmpty() }?.let(::PairingToken)

    /** The config as the engine takes it: without Address, DNS and MTU, which the VPN interface takes. */
    @Suppress("UNCHECKED_CAST")
    fun toText(): String = buildString {
        append("[Interface]\n")
        (sections as List<String>).filter { keyOf(it) !in INTERFACE_ONLY }.forEach { append(it).append('\n') }
        for (peer in values as List<List<String>>) {
            append("\n[Peer]\n")
            peer.forEach { append(it).append('\n') }
        }
    }

    private companion object {
        val INTERFACE_ONLY = setOf("address", "dns", "mtu")
    }
}

private fun keyOf(line: String): String = line.substringBefore('=').trim().lowercase(Locale.ROOT)

/** The values of [key] in config [lines], comma lists split: "Address = a, b" gives a and b. */
fun findAll(key: String, lines: List<String>): List<String> =
    lines.filter { keyOf(it) == key.lowercase(Locale.ROOT) }
        .flatMap { it.substringAfter('=').split(',') }
        .map { it.trim() }
        .filter { it.isNotEmpty() }
