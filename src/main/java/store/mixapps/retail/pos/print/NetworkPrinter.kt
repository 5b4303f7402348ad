/*
 * Sends print jobs straight to network printers over raw TCP sockets, and finds printers on the
 * local network. Text is first reduced to printable ASCII by sanitizeAscii and
 * ensurePrintableContent. One of the three builders (plain text, PCL or PostScript) then wraps it,
 * and sendBytes streams the result. printAuto, printCombinedPages and the two test methods all
 * build on printText. findPrinters merges two discovery paths by host: an mDNS browse driven from
 * the main thread, and a parallel TCP probe of the /24 subnet. Apart from the map and resolve
 * queue local to one discoverMdns call, no state is kept between calls.
 */
package store.mixapps.retail.pos.print

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Printing over the network by raw TCP sockets — NO print dialog.
 */
object NetworkPrinter {

    /** Printer languages a job can be sent in. */
    enum class Language(val title: String) {
        /**
         * title is printed on test pages and appears in the result strings of testOnce and
         * testAuto.
         */
        TEXT("Plain text"),
        PCL("PCL"),
        PS("PostScript"),
        PDF_IPP("PDF network")
    }

    /** A printer we found via Wi‑Fi/subnet discovery or mDNS/Bonjour. */
    data class FoundPrinter(
        val host: String,
        val port: Int = 9100,
        val name: String = "",
        val source: String = ""
    ) {
        fun label(): String {
            val n = name.ifBlank { "Printer" }
            return "$n  ·  $host"
        }
    }

    /** Sends [body] to the printer in [language]; PDF_IPP is sent as PCL. */
    fun printText(host: String, port: Int, body: String, language: Language = Language.TEXT): Result<Unit> =
        runCatching {
            // Blank or whitespace-only hosts fail here, and runCatching turns the
            // IllegalArgumentException into a failed Result.
            require(host.isNotBlank()) { "Printer IP is empty" }
            val h = host.trim()
            // An out-of-range port is clamped rather than rejected, so 0 becomes 1 and 70000
            // becomes 65535.
            val p = port.coerceIn(1, 65535)
            // Any body whose cleaned text is under 8 characters is swapped for the fixed notice
            // page, so a job is always non-empty.
            val textOrBytes = ensurePrintableContent(body)
            // PDF_IPP jobs are built and sent exactly like PCL jobs.
            val effective = if (language == Language.PDF_IPP) Language.PCL else language
            when (effective) {
                Language.PDF_IPP -> sendBytes(h, p, buildPclJob(textOrBytes))
                Language.TEXT -> sendBytes(h, p, buildPlainTextJob(textOrBytes))
                Language.PCL -> sendBytes(h, p, buildPclJob(textOrBytes))
                Language.PS -> sendBytes(h, p, buildPostScriptJob(textOrBytes))
            }
            Unit
        }

    /**
     * Tries [prefer] first, then PCL, PostScript and plain text, until one send succeeds.
     */
    fun printAuto(host: String, port: Int, body: String, prefer: Language = Language.PCL): Result<Language> = runCatching {
        // prefer comes first, then whichever of PCL, PS and TEXT are not already in the list.
        // prefer TEXT gives TEXT, PCL, PS, and prefer PDF_IPP gives PDF_IPP, PCL, PS, TEXT.
        val order = buildList {
            add(prefer)
            listOf(Language.PCL, Language.PS, Language.TEXT).forEach { if (it !in this) add(it) }
        }
        var last: Exception? = null
        for (lang in order) {
            try {
                // Success here only means the bytes were written without an exception. The printer
                // may still print garbage in a language it does not understand.
                printText(host, port, body, lang).getOrThrow()
                return@runCatching lang
            } catch (e: Exception) {
                last = e
            }
        }
        // order always holds at least prefer, so last is set whenever the loop finishes. Only the
        // final failure is reported, and earlier ones are discarded.
        throw last ?: IllegalStateException("Print failed all languages")
    }

    /**
     * Several receipt pages → ONE printer job, with a visible separator line between them.
     */
    fun printCombinedPages(
        host: String,
        port: Int,
        pages: List<String>,
        language: Language = Language.PCL
    ): Result<Unit> {
        // Each page is cleaned on its own, so an empty page becomes the notice block rather than
        // vanishing. With an empty list, joined is "", and printText still prints the notice page.
        val joined = pages
            .map { ensurePrintableContent(it) }
            .filter { it.isNotBlank() }
            .joinToString("\n\n---------- NEXT SHEET ----------\n\n")
        return printText(host, port, joined, language)
    }

    /**
     * Strips form feeds, trailing spaces on each line and surrounding blank space. It never
     * returns blank text: for example, "Hi" becomes the fixed notice.
     */
    fun ensurePrintableContent(body: String): String {
        val clean = sanitizeAscii(body)
            .replace("\u000C", "")
            .lines()
            .joinToString("\n") { it.trimEnd() }
            .trim()
        if (clean.length >= 8) return clean
        return "MiX POS PRINT\n----------------\n(content was empty or non-ASCII)\nCheck tablet connection.\n----------------"
    }

    /** Send ONE readable test page in a specific language. Tap the one that works on the tablet. */
    fun testOnce(host: String, port: Int, language: Language): Result<String> = runCatching {
        val h = host.trim()
        val page = buildString {
            appendLine("================================")
            appendLine("MiX POS TEST - ${language.title}")
            appendLine("================================")
            appendLine("IP: $h")
            // The time is printed as raw epoch milliseconds, which shows one test page apart from
            // another.
            appendLine("Time: ${System.currentTimeMillis()}")
            appendLine()
            appendLine("If you can READ this page,")
            appendLine("tap \"${language.title} worked\" on the tablet.")
            appendLine()
            appendLine("Line 1 ABCDEFGHIJKLMNOPQRSTUVWXYZ")
            appendLine("Line 2 0123456789")
            appendLine("Line 3 Hello from MiX Retail POS")
            appendLine("Line 4 end of test")
            appendLine("================================")
        }
        // getOrThrow rethrows the send failure, so this runCatching reports it unchanged.
        printText(h, port, page, language).getOrThrow()
        "Sent one ${language.title} page to $h"
    }

    /** One auto test → stops at first language that did not throw. */
    fun testAuto(host: String, port: Int): Result<String> = runCatching {
        val page = buildString {
            appendLine("================================")
            appendLine("MiX POS AUTO TEST")
            appendLine("================================")
            appendLine("IP: ${host.trim()}")
            appendLine("If this page has readable text,")
            appendLine("the POS silent print path works.")
            appendLine()
            appendLine("Line A: ABCDEFGHIJKLMNOPQRSTUVWXYZ")
            appendLine("Line B: 0123456789")
            appendLine("Line C: Hello from MiX Retail POS")
            appendLine("================================")
        }
        // printAuto is called with its default prefer of PCL, so languages are tried in the order
        // PCL, PS, TEXT.
        val worked = printAuto(host, port, page).getOrThrow()
        "Auto test sent as ${worked.title} — if readable, save that language"
    }

    fun cancelQueue(host: String) = IppClient.cancelAllJobs(host.trim())

    /** Plain ASCII job with CRLF line ends, lines cut at 96 characters. */
    fun buildPlainTextJob(body: String): ByteArray {
        // Every line ending is first normalised to \n so lines() splits once, then lines are
        // rejoined with CRLF. A line longer than 96 characters is cut, not wrapped, so the rest of
        // it is lost.
        val text = sanitizeAscii(body)
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("\u000C", "")
            .lines()
            .joinToString("\r\n") { it.take(96) }
        return buildString {
            append(text)
            append("\r\n\r\n") // trailing feed
        }.toByteArray(Charsets.US_ASCII)
    }

    /** PCL text job: reset, page setup, Courier lines, form feed. */
    fun buildPclJob(body: String): ByteArray {
        // Line endings are normalised the same way as the plain text job, and each line is cut at
        // 90 characters.
        val lines = sanitizeAscii(body)
            .replace("\u000C", "")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .lines()
            .map { it.take(90) }
            .ifEmpty { listOf("MiX POS") }
        val out = ByteArrayOutputStream()
        // ISO-8859-1 writes one byte per character. After sanitizeAscii, every character is ASCII.
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        w("\u001bE")           // reset
        w("\u001b&l0O")        // portrait
        w("\u001b&l6D")        // 6 lpi
        w("\u001b&l1E")        // top margin
        w("\u001b&a1L")        // left margin
        w("\u001b(s0p10h12v0s0b3T") // Courier 10cpi
        w("\u001b&k2G")        // line termination
        for (line in lines) {
            // Any ESC byte is replaced by a space, so text can never start a PCL command.
            w(line.replace("\u001b", " "))
            w("\r\n")
        }
        // Byte 12 is a form feed and ejects the page. The closing ESC E resets the printer so
        // settings do not carry into the next job.
        out.write(12) // formfeed → eject
        w("\u001bE")
        return out.toByteArray()
    }

    /** PostScript job: Courier pages of 55 rows, one line per row. */
    fun buildPostScriptJob(body: String): ByteArray {
        // Backslashes are escaped before parentheses, so the added backslashes are not doubled
        // again: a(b) becomes a\(b\). The 90-character cut is applied after escaping.
        val lines = sanitizeAscii(body)
            .replace("\u000C", "")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .lines()
            .map { it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").take(90) }
            .ifEmpty { listOf("MiX POS") }
        // Starting at y 750, 55 rows fit above a 42-point bottom margin; the next row starts a new page.
        val rowsPerPage = 55
        val sb = StringBuilder()
        sb.appendLine("%!PS-Adobe-3.0")
        sb.appendLine("%%BoundingBox: 0 0 612 792")
        // Page count uses ceiling division: 56 lines give (56 + 54) / 55 = 2.
        sb.appendLine("%%Pages: ${(lines.size + rowsPerPage - 1) / rowsPerPage}")
        sb.appendLine("%%EndComments")
        sb.appendLine("/Courier findfont 11 scalefont setfont")
        sb.appendLine("50 750 moveto")
        for ((i, line) in lines.withIndex()) {
            // At index 55, 110 and so on, the current page is printed and the pen returns to the
            // top. Index 55 is therefore the first line of page 2.
            if (i > 0 && i % rowsPerPage == 0) sb.appendLine("showpage").appendLine("50 750 moveto")
            // An empty line is shown as one space, so the row still advances.
            sb.append('(').append(line.ifEmpty { " " }).append(") show").appendLine()
            // Each row moves down 13 points for 11 pt Courier, and the next line resets x to 50.
            sb.append("0 -13 rmoveto").appendLine()
            sb.append("50 currentpoint exch pop moveto").appendLine()
        }
        sb.appendLine("showpage")
        sb.appendLine("%%EOF")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /**
     * Keeps codes 32 to 126 plus newline, CR and tab, and maps a few typographic symbols to ASCII.
     * Everything else is dropped. For example, "€5 · ok" becomes "EUR5 . ok". The final trim
     * removes leading and trailing blank lines.
     */
    fun sanitizeAscii(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            when {
                ch.code in 32..126 -> sb.append(ch)
                ch == '\n' || ch == '\r' || ch == '\t' -> sb.append(ch)
                // map common typographic symbols to ASCII
                ch == '\u00B7' || ch == '\u2022' -> sb.append('.')
                ch == '×' || ch == '\u2715' -> sb.append('x')
                ch == '€' -> sb.append("EUR")
                ch == '£' -> sb.append("GBP")
                ch == '—' || ch == '–' || ch == '−' -> sb.append('-')
                ch == '“' || ch == '”' || ch == '„' -> sb.append('"')
                ch == '‘' || ch == '’' -> sb.append('\'')
                ch == '…' -> sb.append("...")
                else -> { /* drop anything else */ }
            }
        }
        return sb.toString().trim()
    }

    /** Open TCP, stream bytes in 4 KB chunks, then linger before closing. */
    private fun sendBytes(host: String, port: Int, bytes: ByteArray) {
        // The builders always emit bytes, so this check only guards direct misuse.
        require(bytes.isNotEmpty()) { "Empty print job" }
        val socket = Socket()
        socket.use { s ->
            s.soTimeout = 20_000
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(host, port), 5000)
            val out = s.getOutputStream()
            var offset = 0
            while (offset < bytes.size) {
                val len = minOf(4096, bytes.size - offset)
                out.write(bytes, offset, len)
                // Flushing after every 4096-byte chunk pushes each chunk onto the socket before
                // the next one is written. A 10000-byte job goes out as 4096, 4096 and 1808 bytes.
                out.flush()
                offset += len
            }
            // The connect, the writes and this pause all block the caller. printText and
            // everything that calls it must therefore run off the main thread.
            Thread.sleep(600) // linger before closing
        }
    }

    fun isReachable(host: String, port: Int = 9100, timeoutMs: Int = 400): Boolean {
        return try {
            // Any failure, whether refused, timed out or unresolvable, counts as unreachable. The
            // socket is closed straight after a successful connect.
            Socket().use { it.connect(InetSocketAddress(host.trim(), port), timeoutMs) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Quick connectivity probe — use before first print. */
    fun probe(host: String): String {
        val h = host.trim()
        // The two ports are probed one after the other, so a dead host takes about 1 s.
        val raw = isReachable(h, 9100, 500)
        val ipp = isReachable(h, 631, 500)
        return buildString {
            append("Reachable: ")
            append(if (raw) "port 9100 OK " else "port 9100 no ")
            append(if (ipp) "· IPP 631 OK" else "· IPP 631 no")
        }
    }

    /**
     * Browse the LAN for network/Wi‑Fi printers via mDNS‑SD (Bonjour). Returns resolved hosts.
     */
    suspend fun discoverMdns(context: Context, waitMs: Long = 7000L): List<FoundPrinter> =
        withContext(Dispatchers.Main) {
            // Without an NsdManager the browse returns an empty list at once.
            val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
                ?: return@withContext emptyList()
            // Results are keyed by host address, so several services on one printer collapse into
            // one entry.
            val found = LinkedHashMap<String, FoundPrinter>()
            val types = listOf("_ipp._tcp.", "_ipps._tcp.", "_pdl-datastream._tcp.", "_printer._tcp.", "_scanner._tcp.")
            val listeners = ArrayList<NsdManager.DiscoveryListener>()
            // Resolve one service at a time; queue the rest.
            val pendingResolve = ArrayDeque<NsdServiceInfo>()
            var resolveBusy = false
            // Each resolve callback clears resolveBusy and pulls the next item, so the queue
            // drains one service at a time until it is empty.
            fun pumpResolve() {
                if (resolveBusy) return
                val next = pendingResolve.removeFirstOrNull() ?: return
                resolveBusy = true
                try {
                    nsd.resolveService(next, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            resolveBusy = false
                            pumpResolve()
                        }
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            // Callbacks run on the manager's thread; found is also read on Main below.
                            synchronized(found) { addFound(found, serviceInfo) }
                            resolveBusy = false
                            pumpResolve()
                        }
                    })
                } catch (_: Exception) {
                    resolveBusy = false
                    pumpResolve()
                }
            }
            val seenServiceNames = HashSet<String>()
            for (type in types) {
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                    override fun onDiscoveryStarted(serviceType: String) {}
                    override fun onDiscoveryStopped(serviceType: String) {}
                    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
                    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                        // The key is type plus name. The same printer advertised as both _ipp and
                        // _ipps is resolved twice, and addFound keeps one entry per host.
                        val key = serviceInfo.serviceType + "|" + serviceInfo.serviceName
                        if (!seenServiceNames.add(key)) return
                        pendingResolve.addLast(serviceInfo)
                        pumpResolve()
                    }
                }
                listeners.add(listener)
                try {
                    // If discovery fails to start for one type, the other types still run.
                    nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                } catch (_: Exception) { /* ignore */ }
            }
            // With the defaults, 7000 + 1500 = 8500 ms fits inside the 10 s limit in findPrinters.
            // A timeout or cancel there still runs the stop loop, in finally.
            try {
                delay(waitMs)
                // extra time for queued resolves
                delay(1500)
            } finally {
                // Every listener is stopped, including ones that never started. The resulting
                // exceptions are swallowed.
                for (l in listeners) {
                    try { nsd.stopServiceDiscovery(l) } catch (_: Exception) {}
                }
            }
            // The result is copied under the lock, so late resolve callbacks cannot change the
            // returned list.
            synchronized(found) { found.values.toList() }
        }

    /**
     * Scan the Wi‑Fi subnet (254 hosts) for an open raw‑print port (9100 / 631).
     * Works for plain network printers when mDNS/Bonjour isn't advertised.
     */
    suspend fun scanSubnet9100(context: Context): List<FoundPrinter> = withContext(Dispatchers.IO) {
        // With no local IPv4 prefix, no scan is attempted.
        val prefix = localIpv4Prefix(context) ?: return@withContext emptyList()
        // 254 probes run as async jobs on the IO dispatcher. Each host costs at most 280 ms for
        // port 9100 and 280 ms for port 631.
        coroutineScope {
            (1..254).map { i ->
                async {
                    // Only addresses .1 to .254 are probed, so .0 and .255 are skipped.
                    val host = "$prefix.$i"
                    when {
                        isReachable(host, 9100, 280) ->
                            FoundPrinter(host, 9100, "Printer at $host", "scan")
                        isReachable(host, 631, 280) ->
                            FoundPrinter(host, 9100, "Printer at $host", "scan")
                        else -> null
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }

    suspend fun findPrinters(context: Context): List<FoundPrinter> {
        // On timeout, withTimeoutOrNull yields null and the mDNS result becomes empty. The subnet
        // scan starts only after mDNS has finished or timed out.
        val mdns = withTimeoutOrNull(10_000L) { discoverMdns(context) } ?: emptyList()
        val scan = scanSubnet9100(context)
        // mDNS names win when host appears in both
        val byHost = LinkedHashMap<String, FoundPrinter>()
        for (p in scan + mdns) {
            val prev = byHost[p.host]
            if (prev == null || prev.name.startsWith("Printer at") && p.name.isNotBlank()) {
                byHost[p.host] = p
            }
        }
        // Sorting ignores case and uses the host when the name is blank.
        return byHost.values.toList().sortedBy { it.name.ifBlank { it.host }.lowercase() }
    }

    private fun addFound(found: LinkedHashMap<String, FoundPrinter>, info: NsdServiceInfo) {
        // Services that resolved without an address are skipped.
        val host = info.host?.hostAddress ?: return
        if (host.contains(':')) return // skip IPv6
        val name = info.serviceName ?: ""
        // A port of 0 or less falls back to 9100. Only 9100, 631 and 515 are kept as found, so a
        // service on 8080 is stored with 9100.
        val port = info.port.takeIf { it > 0 } ?: 9100
        val prev = found[host]
        // The first resolved service for a host wins, unless it had a blank name and a later one
        // has a name.
        if (prev == null || (prev.name.isBlank() && name.isNotBlank())) {
            val usePort = when (port) {
                9100, 631, 515 -> port
                else -> 9100
            }
            found[host] = FoundPrinter(host, usePort, name, "mdns")
        }
    }

    /** e.g. "192.168.1" from local Wi‑Fi/LAN IPv4. */
    internal fun localIpv4Prefix(context: Context): String? {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network or no link properties, the prefix comes from WifiManager
            // instead.
            val net = cm.activeNetwork ?: return wifiManagerPrefix(context)
            val lp = cm.getLinkProperties(net) ?: return wifiManagerPrefix(context)
            for (la in lp.linkAddresses) {
                val addr = la.address
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    val parts = addr.hostAddress?.split('.') ?: continue
                    // The first non-loopback IPv4 address gives its first three octets. The
                    // address's prefix length is not used, so the scan always treats the network
                    // as a /24.
                    if (parts.size == 4) return parts.take(3).joinToString(".")
                }
            }
        } catch (_: Exception) { /* fall through */ }
        return wifiManagerPrefix(context)
    }

    private fun wifiManagerPrefix(context: Context): String? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // An ipAddress of 0 means no address, so the result is null.
        val ip = wm.connectionInfo?.ipAddress ?: return null
        // Octets are taken from the lowest byte upward, so the int's low byte becomes the first
        // octet of the prefix.
        if (ip == 0) null else
            "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}"
    } catch (_: Exception) {
        null
    }
}
