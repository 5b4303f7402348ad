/*
 * Turns plain text into a one-page A4 PDF: a bold monospace title followed by the body lines, each
 * wrapped to the page width. fromPlainText normalises line endings and splits the text before
 * delegating to fromLines, and testPage feeds it a fixed message. Every path ends in drawPage on a
 * single page, so text that does not fit is dropped rather than continued.
 */
package store.mixapps.retail.pos.print

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.IOException

object PdfReceipt {
    private const val PAGE_W = 595 // A4 width in points
    private const val PAGE_H = 842

    @Throws(IOException::class)
    fun fromLines(lines: List<String>, title: String = "Acme Shop"): ByteArray {
        val doc = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create()
        val page = doc.startPage(pageInfo)
        drawPage(page.canvas, title, lines)
        doc.finishPage(page)
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    @Throws(IOException::class)
    fun fromPlainText(body: String, title: String = "Acme Shop"): ByteArray {
        // CRLF and lone CR both become LF, so each break splits exactly once.
        val lines = body.replace("\r\n", "\n").replace('\r', '\n').lines()
        return fromLines(lines, title)
    }

    /** Single PDF page for a printer test. */
    @Throws(IOException::class)
    fun testPage(label: String, host: String, detail: String): ByteArray =
        fromLines(
            listOf(
                "================================",
                label,
                "================================",
                "",
                "If you can read this page, it worked.",
                "Go back to the tablet and tap the",
                "matching button.",
                "",
                "Printer IP: $host",
                detail,
                "",
                "Ignore blank pages.",
                "================================",
            ),
            title = "Acme Till printer test",
        )

    private fun drawPage(canvas: Canvas, title: String, lines: List<String>) {
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 16f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 11f
            typeface = Typeface.MONOSPACE
        }
        var y = 48f
        val marginX = 40f
        // This leaves 515 points of text width between the 40-point side margins.
        val maxWidth = PAGE_W - (marginX * 2)

        canvas.drawText(title, marginX, y, titlePaint)
        y += 28f

        for (raw in lines) {
            // An empty line becomes a single space so that it still takes a 15-point row.
            var remaining = raw.ifEmpty { " " }
            while (remaining.isNotEmpty()) {
                // breakText returns how many characters fit in maxWidth; forcing at least one
                // keeps the loop advancing even when none fit.
                val count = bodyPaint.breakText(remaining, true, maxWidth, null)
                val chunk = remaining.take(count.coerceAtLeast(1))
                // Past y = 802 nothing more is drawn; this break ends only the current line, and
                // every later line stops at once too.
                if (y > PAGE_H - 40f) break
                canvas.drawText(chunk, marginX, y, bodyPaint)
                y += 15f
                remaining = remaining.drop(chunk.length)
            }
        }
    }
}
