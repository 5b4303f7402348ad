/*
 * Builds binary IPP requests by hand and posts them over HTTP to port 631 of a printer host,
 * trying a fixed list of endpoint paths. Each request goes through buildRequest and writeAttr,
 * then httpPostIpp, which also fails a 2xx reply whose IPP status is an error. printPdf stops at
 * the first path that accepts the job, while cancelAllJobs sends to all paths.
 */
package store.mixapps.retail.pos.print

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/** Minimal IPP client for Print-Job and job cancellation over HTTP (no external IPP library). */
object IppClient {

  /**
   * Attribute names are encoded as US-ASCII in writeAttr, while their values use UTF-8.
   */
  private val charsetUs = Charset.forName("US-ASCII")

  /** Send a PDF to printer at host (IPP over HTTP). */
  fun printPdf(host: String, pdf: ByteArray): Result<String> = runCatching {
    val base = host.trim()
    val candidates = commonPaths()
    var lastErr = "No IPP endpoint accepted the job"
    // A successful path ends the whole runCatching block through the labelled return; a failure
    // without a message keeps the earlier lastErr text.
    for (path in candidates) {
      val uri = "http://$base:631$path"
      val r = printJob(uri, pdf, "application/pdf")
      r.onSuccess { return@runCatching "Printed via $uri" }
      lastErr = r.exceptionOrNull()?.message ?: lastErr
    }
    error(lastErr)
  }

  /** Send a cancel request to every known endpoint path; succeeds if any of them accepted it. */
  fun cancelAllJobs(host: String): Result<String> = runCatching {
    val base = host.trim()
    var outcome = "Cancel not accepted"
    var ok = false
    for (path in commonPaths()) {
      val uri = "http://$base:631$path"
      // Every path gets the request even after one succeeds, so outcome names the last path that
      // accepted it.
      cancelJobsRequest(uri).onSuccess { ok = true; outcome = "Cancel sent to $uri" }
    }
    if (!ok) error(outcome)
    outcome
  }

  private fun commonPaths() = listOf("/ipp/print", "/ipp/printer", "", "/")

  private fun printJob(printerHttpUri: String, document: ByteArray, documentFormat: String): Result<Unit> = runCatching {
    val printerUri = printerHttpUri.replace("http://", "ipp://", ignoreCase = false)
      .replace("https://", "ipps://", ignoreCase = false)

    // Operation 0x0002 is Print-Job, and value tag 0x42 marks an IPP name without language.
    val operationId = 0x0002
    val attrs = listOf(
      0x42 to ("requesting-user-name" to "mix-pos"),
      0x42 to ("job-name" to "")
    )
    val header = buildRequest(operationId, printerUri, documentFormat, attrs)
    // The document bytes follow the end-of-attributes tag directly, as IPP requires.
    val payload = header + document
    val code = httpPostIpp(printerHttpUri, payload)
    if (code !in 200..299) error("HTTP $code from $printerHttpUri")
  }

  private fun cancelJobsRequest(printerHttpUri: String): Result<Unit> = runCatching {
    val printerUri = printerHttpUri.replace("http://", "ipp://", ignoreCase = false)
      .replace("https://", "ipps://", ignoreCase = false)
    val operationId = 0x0038 // Cancel-Jobs: every not-completed job, no job-id needed
    val attrs = listOf(0x42 to ("requesting-user-name" to "mix-pos"))
    val payload = buildRequest(operationId, printerUri, null, attrs)
    val code = httpPostIpp(printerHttpUri, payload)
    if (code !in 200..299) error("HTTP $code cancel")
  }

  @Throws(IOException::class)
  private fun httpPostIpp(printerHttpUri: String, payload: ByteArray): Int {
    val target = URL(printerHttpUri)
    val conn = target.openConnection() as HttpURLConnection
    conn.run {
      requestMethod = "POST"
      connectTimeout = 4000
      readTimeout = 12000
      doOutput = true
      setRequestProperty("Content-Type", "application/ipp")
      setRequestProperty("Content-Length", payload.size.toString())
      // Redirects are not followed, so a 3xx code comes back as is and fails the callers' 2xx
      // check.
      instanceFollowRedirects = false
    }
    try {
      conn.outputStream.use { it.write(payload) }
      val code = conn.responseCode
      val body = try {
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        stream?.use { s -> s.readBytes() }
      } catch (ignored: Exception) {
        null // An unreadable body leaves the HTTP code as the result.
      }
      // Bytes 2-3 of an IPP response are its status-code; 0x0000-0x00FF are the successful ones.
      val status = if (body != null && body.size >= 4) ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF) else 0
      // A missing or short body gives status 0, so only the HTTP code decides; a 2xx reply
      // carrying status 0x0400 throws.
      if (code in 200..299 && status > 0x00FF) throw IOException("IPP status 0x%04x from %s".format(status, printerHttpUri))
      return code
    } finally {
      conn.disconnect()
    }
  }

  @Throws(IOException::class)
  private fun buildRequest(
    operationId: Int,
    printerUri: String,
    documentFormat: String?,
    extra: List<Pair<Int, Pair<String, String>>>
  ): ByteArray {
    val buf = ByteArrayOutputStream()
    val out = DataOutputStream(buf)
    // The request id comes from the clock modulo 100000 and is raised to at least 1, since IPP
    // does not allow zero.
    val requestId = (System.currentTimeMillis() % 100000).toInt().coerceAtLeast(1)

    out.writeByte(0x01); out.writeByte(0x01) // IPP 1.1
    // writeShort and writeInt write big-endian, which is IPP's byte order.
    out.writeShort(operationId)
    out.writeInt(requestId)
    out.writeByte(0x01) // operation-attributes

    // Charset and natural language must come first and in this order in the operation group.
    writeAttr(out, 0x47, "attributes-charset", "utf-8")
    writeAttr(out, 0x48, "attributes-natural-language", "en")
    writeAttr(out, 0x45, "printer-uri", printerUri)
    if (documentFormat != null) writeAttr(out, 0x49, "document-format", documentFormat)
    extra.forEach { (tag, nv) -> writeAttr(out, tag, nv.first, nv.second) }

    out.writeByte(0x03) // end-of-attributes
    out.flush()
    return buf.toByteArray()
  }

  @Throws(IOException::class)
  private fun writeAttr(out: DataOutputStream, valueTag: Int, name: String, value: String) {
    out.writeByte(valueTag)
    val nameBytes = name.toByteArray(charsetUs)
    out.writeShort(nameBytes.size)
    out.write(nameBytes)
    val valueBytes = value.toByteArray(Charsets.UTF_8)
    out.writeShort(valueBytes.size)
    out.write(valueBytes)
  }
}
