/*
 * Renders sale receipts into PDF bytes with Android's PdfDocument. The first page always holds two
 * identical A5 shipping labels, and packThreePages adds two invoice copies after it. Each public
 * builder starts a page, passes its canvas to the private draw helpers and finishes it, then
 * writes the document to a byte array and closes it. drawA5Label lays text out from the top with a
 * running baseline y. It stops each block before it reaches the space kept free at the bottom for
 * the QR code that qrBitmap renders with ZXing. The invoice writer may finish and start pages
 * itself, so callers must finish the page it returns.
 */
package store.mixapps.retail.pos.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import store.mixapps.retail.pos.data.SaleReceipt
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

/**
 * One A4 page, two A5 packing labels (top + bottom halves). Cut along the dashed line.
 */
object PackingLabelPdf {
    /**
     * A4 size in PDF points (1/72 inch); A5_H = 421 is the half-page height where the top and
     * bottom labels meet.
     */
    private const val A4_W = 595f
    private const val A4_H = 842f
    private const val A5_H = A4_H / 2f
    /**
     * Inset from each label's half-page edge to its text; the border sits further out, 8 points
     * from the edge.
     */
    private const val MARGIN = 22f

    /**
     * Page 1 holds the two labels, page 2 the store copy and page 3 the shipment copy; a copy too
     * long for one page goes on over the next, and page numbers run on in that order.
     */
    fun packThreePages(receipt: SaleReceipt, scanUrl: String): ByteArray {
        val doc = PdfDocument()
        var pageInfo = PdfDocument.PageInfo.Builder(A4_W.toInt(), A4_H.toInt(), 1).create()
        var page = doc.startPage(pageInfo)
        drawTwoA5LabelsOnA4(page.canvas, receipt, scanUrl)
        doc.finishPage(page)

        pageInfo = PdfDocument.PageInfo.Builder(A4_W.toInt(), A4_H.toInt(), 2).create()
        page = doc.startPage(pageInfo)
        page.canvas.drawColor(Color.WHITE)
        drawStamp(page.canvas, "COPY: STORE RECORDS")
        // The store copy can spill onto extra pages, so page is replaced by the page that was
        // returned and only that one is finished here.
        page = drawMiniInvoice(doc, page, receipt, copy = "STORE RECORDS")
        doc.finishPage(page)

        // The page number follows the last page used, so if the store copy ran onto page 3 the
        // shipment copy starts at 4.
        pageInfo = PdfDocument.PageInfo.Builder(A4_W.toInt(), A4_H.toInt(), page.info.pageNumber + 1).create()
        page = doc.startPage(pageInfo)
        page.canvas.drawColor(Color.WHITE)
        drawStamp(page.canvas, "COPY: WITH SHIPMENT")
        page = drawMiniInvoice(doc, page, receipt, copy = "WITH SHIPMENT / CUSTOMER")
        doc.finishPage(page)

        val out = ByteArrayOutputStream()
        // The bytes must be written before close(), which releases the document.
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    /** Single-page PDF holding only the two A5 labels. */
    @Throws(IOException::class)
    fun fromReceipt(receipt: SaleReceipt, scanUrl: String): ByteArray {
        val doc = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(A4_W.toInt(), A4_H.toInt(), 1).create()
        val page = doc.startPage(pageInfo)
        drawTwoA5LabelsOnA4(page.canvas, receipt, scanUrl)
        doc.finishPage(page)
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    /**
     * Encodes content as a square QR image of size pixels with a one-module quiet zone; RGB_565 is
     * enough because only black and white are set. Any exception during encoding or bitmap
     * creation yields null, so callers skip the code.
     */
    fun qrBitmap(content: String, size: Int = 320): Bitmap? {
        return try {
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            null
        }
    }

    private fun drawTwoA5LabelsOnA4(c: Canvas, r: SaleReceipt, scanUrl: String) {
        c.drawColor(Color.WHITE)
        // Each label gets a full-width half of the page: top 0..421, bottom 421..842.
        val topZone = RectF(0f, 0f, A4_W, A5_H)
        val bottomZone = RectF(0f, A5_H, A4_W, A4_H)
        drawA5Label(c, r, scanUrl, topZone, "Label 1 of 2 · cut on line")
        drawA5Label(c, r, scanUrl, bottomZone, "Label 2 of 2 · cut on line")

        val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(120, 120, 120)
            strokeWidth = 1.2f
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
        }
        // The dashed cut line runs along the boundary, inset by MARGIN; the caption baseline sits
        // 4 points above it, inside the top label's area.
        c.drawLine(MARGIN, A5_H, A4_W - MARGIN, A5_H, dash)
        c.drawText(
            "✂ cut — A5 × 2 on A4",
            MARGIN,
            A5_H - 4f,
            paint(8f, false).apply { color = Color.rgb(100, 100, 100) },
        )
    }

    /**
     * Draws one label inside region, tracking the next text baseline in y; optional fields add
     * their step only when present, so absent fields leave no gaps.
     */
    private fun drawA5Label(c: Canvas, r: SaleReceipt, scanUrl: String, region: RectF, copyNote: String) {
        val left = region.left + MARGIN
        val right = region.right - MARGIN
        val top = region.top + MARGIN
        val bottom = region.bottom - MARGIN
        val pageInnerW = right - left
        val title = paint(14f, true)
        val body = paint(10f, false)
        val small = paint(8f, false)
        var y = top + 12f

        c.drawText("PACKING / SHIP LABEL  ·  A5", left, y, title)
        y += 16f
        c.drawText(copyNote, left, y, small)
        y += 14f

        // Falls back from the shop record's name to the receipt's shopName, then to "Shop" when
        // both are blank.
        val shop = r.shop.name.ifBlank { r.shopName }.ifBlank { "Shop" }
        c.drawText(shop, left, y, body)
        y += 13f
        c.drawText("Order ${r.id}  ·  ${r.tender.uppercase(Locale.ROOT)}  ·  $${r.total}", left, y, body)
        y += 12f
        if (r.createdAt.isNotBlank()) {
            c.drawText(r.createdAt.take(19), left, y, small)
            y += 12f
        }
        y += 4f

        c.drawText("DELIVER / COLLECT TO", left, y, paint(11f, true))
        y += 14f
        c.drawText(r.customerName.ifBlank { "Customer" }, left, y, body)
        y += 12f
        if (r.customerBusinessName.isNotBlank()) {
            c.drawText(r.customerBusinessName, left, y, body)
            y += 12f
        }
        if (r.customerPhone.isNotBlank()) {
            c.drawText("Ph ${r.customerPhone}", left, y, body)
            y += 12f
        }
        if (r.customerEmail.isNotBlank()) {
            c.drawText(r.customerEmail.take(48), left, y, body)
            y += 12f
        }

        // The delivery address takes precedence over the customer's own address. Wrapped lines
        // stop once y passes 100 points above the inner bottom, e.g. beyond 299 on the top label,
        // whose inner bottom is 399.
        val addr = r.deliveryAddress.ifBlank { r.customerAddress }
        if (addr.isNotBlank()) {
            for (part in wrapText(addr, 52)) {
                if (y > bottom - 100f) break
                c.drawText(part, left, y, body)
                y += 12f
            }
        }
        if (r.deliveryInstructions.isNotBlank()) {
            y += 4f
            c.drawText("INSTRUCTIONS", left, y, paint(11f, true))
            y += 12f
            // At most four instruction lines are drawn, and fewer once y passes bottom - 90.
            for (part in wrapText(r.deliveryInstructions, 52).take(4)) {
                if (y > bottom - 90f) break
                c.drawText(part, left, y, body)
                y += 12f
            }
        }

        y += 6f
        c.drawText("CONTENTS", left, y, paint(11f, true))
        y += 13f
        // At most 10 item lines are listed, fewer when the block reaches its limit; a receipt with
        // 13 lines ends with "… +3 more".
        var shown = 0
        for (line in r.lines.take(10)) {
            if (y > bottom - 70f) break
            c.drawText("${line.qty} x ${line.title.take(36)}", left, y, body)
            y += 11f
            shown++
        }
        if (r.lines.size > shown) {
            c.drawText("… +${r.lines.size - shown} more", left, y, small)
        }

        if (scanUrl.isNotBlank()) {
            val qrSize = 120
            qrBitmap(scanUrl, qrSize)?.let { bmp ->
                val qx = right - qrSize
                val qy = bottom - qrSize - 14f
                c.drawBitmap(bmp, qx, qy, null)
                c.drawText("Scan delivery", qx, bottom - 2f, small)
            }
        }
        // Drawn whether or not a QR code appears, on the same baseline as its caption.
        c.drawText("Attach to package", left, bottom - 2f, small)

        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(200, 200, 200)
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        // The light border is inset 8 points from the zone, so the two labels' borders leave a
        // 16-point gap around the cut line.
        c.drawRect(region.left + 8f, region.top + 8f, region.right - 8f, region.bottom - 8f, border)
    }

    /**
     * Splits text into pieces of at most maxChars. Each cut goes at the last space at or before
     * maxChars only if that space lies past half the width; otherwise the word is cut. With 52, a
     * 60-character address whose last early space is at index 40 gives a 40-character line, then
     * the trimmed 19-character rest. Text already within the limit is returned untrimmed.
     */
    private fun wrapText(text: String, maxChars: Int): List<String> {
        if (text.length <= maxChars) return listOf(text)
        val out = mutableListOf<String>()
        var rest = text.trim()
        while (rest.isNotEmpty()) {
            if (rest.length <= maxChars) {
                out += rest
                break
            }
            val cut = rest.lastIndexOf(' ', maxChars).takeIf { it > maxChars / 2 } ?: maxChars
            out += rest.substring(0, cut).trim()
            rest = rest.substring(cut).trim()
        }
        return out
    }

    private fun drawStamp(c: Canvas, text: String) {
        // Red heading at a fixed baseline of 30, above where drawMiniInvoice starts its own
        // heading at 50.
        c.drawText(text, 36f, 30f, paint(14f, true).apply { color = Color.rgb(180, 40, 40) })
    }

    /** Draws the copy on [first], going on over new pages as needed; returns the last, for the caller to finish. */
    private fun drawMiniInvoice(doc: PdfDocument, first: PdfDocument.Page, r: SaleReceipt, copy: String): PdfDocument.Page {
        // page and c are reassigned whenever a continuation page starts, so later drawing goes to
        // the newest canvas.
        var page = first
        var c = page.canvas
        val body = paint(11f, false)
        var y = 50f
        c.drawText("TAX INVOICE - $copy", 36f, y, paint(16f, true))
        y += 20f
        c.drawText(r.shop.name.ifBlank { r.shopName }, 36f, y, body)
        y += 14f
        // The ABN line appears only when set, shifting everything below it down by 14.
        if (r.shop.abn.isNotBlank()) {
            c.drawText("ABN ${r.shop.abn}", 36f, y, body)
            y += 14f
        }
        c.drawText("Sale/Order ${r.id}  Total $${r.total}", 36f, y, body)
        y += 14f
        // trim drops the trailing space left when the phone is blank.
        c.drawText("Customer: ${r.customerName} ${r.customerPhone}".trim(), 36f, y, body)
        y += 18f
        for (line in r.lines) {
            // Past y = 782 the rest of the lines and the TOTAL go on a new page of the same copy.
            if (y > A4_H - 60f) {
                doc.finishPage(page)
                // The new page number follows the one just finished, so a copy begun on page 2
                // continues on page 3.
                page = doc.startPage(PdfDocument.PageInfo.Builder(A4_W.toInt(), A4_H.toInt(), page.info.pageNumber + 1).create())
                c = page.canvas
                c.drawColor(Color.WHITE)
                c.drawText("TAX INVOICE - $copy (continued)", 36f, 50f, paint(16f, true))
                y = 70f
            }
            c.drawText("${line.qty} x ${line.title.take(42)}  $${line.lineTotal}", 36f, y, body)
            y += 13f
        }
        y += 10f
        c.drawText("TOTAL  $${r.total}", 36f, y, paint(13f, true))
        return page
    }

    /**
     * Builds a fresh black sans-serif Paint on each call, so callers can change its colour without
     * affecting other text.
     */
    private fun paint(size: Float, bold: Boolean): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = size
            typeface = Typeface.create(
                Typeface.SANS_SERIF,
                if (bold) Typeface.BOLD else Typeface.NORMAL,
            )
        }
}
