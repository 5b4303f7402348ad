/*
 * STAND-IN for a network printer, a device that can't be had here: on 127.0.0.1 it takes raw jobs (AppSocket /
 * JetDirect, port 9100 and any port a test asks for) and writes each job's bytes to a file under
 * target/printer-out/, and answers IPP over HTTP on port 631 (every path IppClient tries), recording each operation
 * it was asked for. Like a strict printer it answers HTTP 200 with an IPP error status for a request with an empty
 * natural language, a Cancel-Job without a job id, or an operation it doesn't support. It renders nothing: it shows
 * what the app sent.
 */
package store.mixapps.retail.pos.stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class PrinterStub(private val outDir: File = File("target/printer-out")) {
    /** Raw jobs as written, oldest first. */
    val jobs: MutableList<File> = java.util.Collections.synchronizedList(mutableListOf())
    /** IPP operation ids received (0x0002 Print-Job, 0x0008 Cancel-Job, 0x0038 Cancel-Jobs, …). */
    val ippOperations: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())
    /** IPP operations this printer supports; others get server-error-operation-not-supported. */
    val ippSupported: MutableSet<Int> = java.util.Collections.synchronizedSet(mutableSetOf(0x0002, 0x0008, 0x0038))
    private val sockets = mutableListOf<ServerSocket>()
    private val ipp = MockWebServer()
    private val loopback = InetAddress.getByName("127.0.0.1")

    fun start(ippPort: Int = 631): PrinterStub {
        outDir.mkdirs()
        listen(9100)
        ipp.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val req = DataInputStream(request.body.inputStream())
                req.readShort() // version
                val op = req.readShort().toInt()
                val id = req.readInt()
                ippOperations += op
                val attrs = mutableMapOf<String, String>()
                while (true) {
                    val tag = req.readByte().toInt()
                    if (tag == 0x03) break
                    if (tag < 0x10) continue // a group delimiter
                    val name = String(ByteArray(req.readShort().toInt()).also { req.readFully(it) })
                    attrs[name] = String(ByteArray(req.readShort().toInt()).also { req.readFully(it) }, Charsets.UTF_8)
                }
                val status = when {
                    attrs["attributes-natural-language"].isNullOrEmpty() -> 0x0400 // client-error-bad-request
                    op !in ippSupported -> 0x0501 // server-error-operation-not-supported
                    op == 0x0008 && "job-id" !in attrs && "job-uri" !in attrs -> 0x0400
                    else -> 0x0000
                }
                val out = ByteArrayOutputStream()
                DataOutputStream(out).apply {
                    writeShort(0x0101); writeShort(status); writeInt(id); writeByte(0x01)
                    attr(0x47, "attributes-charset", "utf-8"); attr(0x48, "attributes-natural-language", "en")
                    writeByte(0x03)
                }
                return MockResponse().setHeader("Content-Type", "application/ipp").setBody(Buffer().write(out.toByteArray()))
            }
        }
        ipp.start(loopback, ippPort)
        return this
    }

    /** Takes raw jobs on [port] (0: any free port); returns the port. */
    fun listen(port: Int): Int {
        val server = ServerSocket(port, 50, loopback).also { synchronized(sockets) { sockets += it } }
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    val bytes = s.use { it.getInputStream().readBytes() }
                    // A reachability probe connects and sends nothing: not a job.
                    if (bytes.isNotEmpty()) synchronized(jobs) {
                        jobs += File(outDir, "job-${System.nanoTime()}-port${server.localPort}.bin").apply { writeBytes(bytes) }
                    }
                }
            }
        }
        return server.localPort
    }

    fun jobText(i: Int): String = jobs[i].readText(Charsets.ISO_8859_1)

    fun shutdown() {
        synchronized(sockets) { sockets.forEach { it.close() } }
        ipp.shutdown()
    }

    private fun DataOutputStream.attr(tag: Int, name: String, value: String) {
        writeByte(tag); writeShort(name.length); writeBytes(name); writeShort(value.length); writeBytes(value)
    }
}
