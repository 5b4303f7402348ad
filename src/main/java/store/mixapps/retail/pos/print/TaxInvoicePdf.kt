/*
 * Renders a sale receipt onto a single A4 PDF page and returns the finished file as bytes.
 * fromReceipt opens the PdfDocument and its one page, and drawInvoice paints everything top to
 * bottom by advancing a running baseline through header, details, item table, totals and footer.
 * The same Paint objects are recoloured from section to section, so each block sets the colour it
 * needs before drawing. GST figures are derived from the sale total, not summed from tax on each
 * line. testInvoice builds a fixed sample receipt and sends it down the same path.
 */
package store.mixapps.retail.pos.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import store.mixapps.retail.pos.data.ReceiptLine
import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.data.ShopBrand
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TaxInvoicePdf {

    /**
     * Page size is A4 in PDF points (1/72 inch), so the usable width CONTENT_W works out to 595 -
     * 80 = 515.
     */
    private const val PAGE_W = 595f
    private const val PAGE_H = 842f
    private const val MARGIN = 40f
    private const val CONTENT_W = PAGE_W - MARGIN * 2

    /**
     * A fixed English locale keeps month abbreviations and AM/PM the same on every device.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("d MMM yyyy  h:mm a")
        .withLocale(Locale.ENGLISH)

    /**
     * Full A4 tax invoice PDF bytes. [logo] is an optional logo bitmap; when null
     * or recycled a branded initials block is drawn.
     */
    fun fromReceipt(receipt: SaleReceipt, logo: Bitmap? = null): ByteArray {
        val doc = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_W.toInt(), PAGE_H.toInt(), 1).create()
        val page = doc.startPage(pageInfo)
        val c = page.canvas
        drawInvoice(c, receipt, logo)
        // The page must be finished before writeTo, and close comes after writing so the
        // document's resources are released only once the bytes have been copied out.
        doc.finishPage(page)
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    /**
     * No logo is passed, so the sample always shows the initials block, and createdAt is the
     * current time.
     */
    fun testInvoice(shop: ShopBrand): ByteArray {
        val items = listOf(
            ReceiptLine("16oz Claw Hammer", 1, "24.95", "24.95"),
            ReceiptLine("Chipboard Screws 8G x 30mm (100pk)", 2, "8.50", "17.00"),
            ReceiptLine("Interior White Paint 4L", 1, "49.90", "49.90"),
        )
        val receipt = SaleReceipt(
            id = "TEST-0001",
            tender = "card",
            total = "91.85", // the sum of the lines, so the demo figures are coherent
            lines = items,
            customerName = "Sample Customer",
            customerPhone = "0412 345 678",
            createdAt = Instant.now().toString(),
            shop = shop,
            shopName = shop.name,
            staffName = "Staff",
            registerId = "REG-1",
        )
        return fromReceipt(receipt)
    }

    private fun drawInvoice(c: Canvas, r: SaleReceipt, logo: Bitmap?) {
        // Guarantees a non-blank shop name for the header and initials, using the receipt's
        // shopName and then "Retail Store".
        val shop = r.shop.withFallbackName(r.shopName)
        val primary = shop.primaryColor
        val accent = shop.accentColor

        val paintTitle = p(18f, Typeface.BOLD)
        val paintH1 = p(14f, Typeface.BOLD)
        val paintH2 = p(11f, Typeface.BOLD)
        val paintBody = p(10f, Typeface.NORMAL)
        val paintSmall = p(8.5f, Typeface.NORMAL)
        val paintMuted = p(9f, Typeface.NORMAL).apply { color = Color.rgb(80, 80, 80) }
        val paintWhite = p(12f, Typeface.BOLD).apply { color = Color.WHITE }
        val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(200, 200, 200); strokeWidth = 1f; style = Paint.Style.STROKE
        }
        val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        // y is the baseline of the next thing to draw; every section reads it and moves it down.
        var y = MARGIN

        // ── Top accent bar ─────
        paintFill.color = primary
        c.drawRect(0f, 0f, PAGE_W, 8f, paintFill)

        // ── Header: logo / brand block + document label ─────
        val logoSize = 52f
        val logoTop = y
        // A recycled bitmap cannot be drawn, so it falls back to the initials block just like a
        // missing logo.
        if (logo != null && !logo.isRecycled) {
            val dst = RectF(MARGIN, logoTop, MARGIN + logoSize, logoTop + logoSize)
            c.drawBitmap(logo, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } else {
            // Branded initials block when no logo available
            paintFill.color = primary
            val rr = RectF(MARGIN, logoTop, MARGIN + logoSize, logoTop + logoSize)
            c.drawRoundRect(rr, 6f, 6f, paintFill)
            val initials = shop.initials()
            val tw = paintWhite.measureText(initials)
            // Centres the initials horizontally by their measured width; the +5 pushes the
            // baseline below the box's midline so the 12pt text sits roughly in the middle.
            c.drawText(initials, MARGIN + (logoSize - tw) / 2f, logoTop + logoSize / 2f + 5f, paintWhite)
        }

        val textLeft = MARGIN + logoSize + 14f
        // ty tracks the text column beside the logo separately from y, and each optional line
        // below adds 13 only when it is drawn.
        var ty = logoTop + 14f
        paintTitle.color = Color.BLACK
        c.drawText(shop.name.ifBlank { "Retail Store" }, textLeft, ty, paintTitle)
        ty += 16f
        if (shop.abn.isNotBlank()) {
            c.drawText("ABN ${shop.abn}", textLeft, ty, paintMuted); ty += 13f
        }
        val contactBits = listOfNotNull(
            shop.phone.takeIf { it.isNotBlank() },
            shop.email.takeIf { it.isNotBlank() },
        ).joinToString("  ·  ")
        if (contactBits.isNotBlank()) {
            c.drawText(contactBits, textLeft, ty, paintMuted); ty += 13f
        }
        if (shop.address.isNotBlank()) {
            c.drawText(shop.address, textLeft, ty, paintMuted); ty += 13f
        }
        if (shop.hours.isNotBlank()) {
            c.drawText(shop.hours, textLeft, ty, paintMuted); ty += 13f
        }

        // Right side: TAX INVOICE label or RECEIPT
        val label = if (shop.gstRegistered) "TAX INVOICE" else "RECEIPT"
        paintH1.color = primary
        val labelW = paintH1.measureText(label)
        // Right-aligns the label by subtracting its width from the right content edge at 555.
        c.drawText(label, MARGIN + CONTENT_W - labelW, logoTop + 18f, paintH1)
        if (shop.gstRegistered) {
            val sub = "GST inclusive"
            val sw = paintSmall.apply { color = Color.rgb(90, 90, 90) }.measureText(sub)
            c.drawText(sub, MARGIN + CONTENT_W - sw, logoTop + 18f + 14f, paintSmall)
        }

        // The header ends below whichever is taller, the logo or the text column. With only a
        // name, ty reaches 40+14+16 = 70 while the logo ends at 92, so y becomes 108.
        y = maxOf(logoTop + logoSize, ty) + 16f
        // Accent rule
        paintFill.color = accent
        c.drawRect(MARGIN, y, MARGIN + CONTENT_W, y + 2.5f, paintFill)
        y += 18f

        // ── Two-column: sale details (left) + bill-to (right) ─────
        val col2 = MARGIN + CONTENT_W * 0.55f
        val meta = listOf(
            "Invoice / sale" to r.id,
            "Date" to formatDate(r.createdAt),
            "Served by" to r.staffName.ifBlank { "—" },
            "Register" to r.registerId.ifBlank { "—" },
            "Payment" to r.tender.uppercase(Locale.ENGLISH),
        )
        val billLabel = "Bill to"
        val billName = r.customerName.ifBlank { "Walk-in customer" }
        val billPhone = r.customerPhone

        paintH2.color = primary
        c.drawText("Sale details", MARGIN, y, paintH2)
        c.drawText(billLabel, col2, y, paintH2)
        var metaY = y + 14f
        var billY = y + 14f
        for ((k, v) in meta) {
            paintMuted.color = Color.rgb(90, 90, 90)
            c.drawText(k, MARGIN, metaY, paintMuted)
            paintBody.color = Color.BLACK
            c.drawText(v, MARGIN + 78f, metaY, paintBody)
            metaY += 13f
        }
        val billLines = mutableListOf(billName)
        if (billPhone.isNotBlank()) billLines += billPhone
        for (bl in billLines) {
            paintBody.color = Color.BLACK
            c.drawText(bl, col2, billY, paintBody)
            billY += 13f
        }
        // The detail section ends under the longer of the two columns; the meta list always has
        // five rows, so it never ends higher than y + 79.
        y = maxOf(metaY, billY) + 14f

        // ── Line items table ─────
        val colQty = MARGIN + 8f
        val colDesc = MARGIN + 42f
        // Unit and Amount are right-aligned to these x positions (425 and 547) by subtracting each
        // string's width.
        val colUnit = MARGIN + 385f
        val colTotal = MARGIN + CONTENT_W - 8f

        // Header row: light fill with a primary stripe on the left
        val tableTop = y
        paintFill.color = Color.rgb(245, 247, 250)
        c.drawRect(MARGIN, tableTop, MARGIN + CONTENT_W, tableTop + 20f, paintFill)
        paintFill.color = primary
        c.drawRect(MARGIN, tableTop, MARGIN + 3f, tableTop + 20f, paintFill)

        paintH2.color = Color.rgb(40, 40, 40)
        y = tableTop + 14f
        c.drawText("Qty", colQty, y, paintH2)
        c.drawText("Description", colDesc, y, paintH2)
        var hw = paintH2.measureText("Unit")
        c.drawText("Unit", colUnit - hw, y, paintH2)
        hw = paintH2.measureText("Amount")
        c.drawText("Amount", colTotal - hw, y, paintH2)
        y += 10f
        c.drawLine(MARGIN, y, MARGIN + CONTENT_W, y, paintLine)
        y += 14f

        paintBody.color = Color.BLACK
        val rowH = 16f
        for ((idx, line) in r.lines.withIndex()) {
            // Rows stop once the baseline passes 682, so the totals and footer still fit; any
            // remaining lines are not drawn.
            if (y > PAGE_H - 160f) break // safety; single page only
            // Odd rows get a pale band from 11 above to 5 below the baseline, which covers the
            // 10pt text.
            if (idx % 2 == 1) {
                paintFill.color = Color.rgb(250, 251, 252)
                c.drawRect(MARGIN, y - 11f, MARGIN + CONTENT_W, y + 5f, paintFill)
            }
            c.drawText(line.qty.toString(), colQty, y, paintBody)
            // The description may use 425 - 82 - 12 = 331 points before the unit column.
            val descMax = colUnit - colDesc - 12f
            val title = line.title
            if (paintBody.measureText(title) <= descMax) {
                c.drawText(title, colDesc, y, paintBody)
            } else {
                // crude truncation to fit
                val avail = paintBody.breakText(title, true, descMax, null)
                val shown = title.take(avail.coerceAtLeast(1))
                c.drawText(shown, colDesc, y, paintBody)
            }
            val uPrice = money(line.unitPrice)
            c.drawText(uPrice, colUnit - paintBody.measureText(uPrice), y, paintBody)
            val lTotal = money(line.lineTotal)
            c.drawText(lTotal, colTotal - paintBody.measureText(lTotal), y, paintBody)
            y += rowH
        }
        y += 4f
        c.drawLine(MARGIN, y, MARGIN + CONTENT_W, y, paintLine)
        y += 16f

        // ── Totals block (right aligned) ─────
        val totalsLabelX = MARGIN + CONTENT_W - 160f
        val totalsValueX = MARGIN + CONTENT_W

        // A parsable receipt total wins; otherwise the parsable line totals are summed and any
        // unparsable ones count as zero.
        val grandTotal = r.total.toDoubleOrNull() ?: r.lines.sumOf { it.lineTotal.toDoubleOrNull() ?: 0.0 }
        // A missing or non-positive rate falls back to 10%.
        val rate = if (shop.gstRate > 0) shop.gstRate else 0.10
        val (sub, gst) = if (shop.gstRegistered) {
            if (shop.pricesIncludeGst) {
                // Backs tax out of an inclusive total: 91.85 / 1.1 = 83.50 ex GST, leaving 8.35
                // GST.
                val s = grandTotal / (1.0 + rate)
                val g = grandTotal - s
                Pair(s, g)
            } else {
                // Adds tax on top instead: a total of 100 gives 10 GST, and the TOTAL row then
                // shows 110.
                val g = grandTotal * rate
                Pair(grandTotal, g)
            }
        } else Pair(grandTotal, 0.0)
        val total = if (shop.gstRegistered) (if (shop.pricesIncludeGst) grandTotal else sub + gst) else grandTotal

        if (shop.gstRegistered) {
            // Each totalRow call returns the next baseline, 15 lower, so the rows stack.
            y = totalRow(paintH2, paintBody, c, totalsLabelX, y, totalsValueX, "Subtotal (ex GST)", money(sub))
            y = totalRow(paintH2, paintBody, c, totalsLabelX, y, totalsValueX, "GST ${"%.0f".format(100 * rate)}%", money(gst))
        }
        // Total line
        paintFill.color = Color.rgb(245, 247, 250)
        // A light box behind the TOTAL row with a 3pt primary-coloured stripe on its left edge.
        c.drawRect(totalsLabelX - 8f, y - 12f, totalsValueX + 4f, y + 8f, paintFill)
        paintFill.color = primary
        c.drawRect(totalsLabelX - 8f, y - 12f, totalsLabelX - 5f, y + 8f, paintFill)
        paintH1.color = Color.BLACK
        c.drawText("TOTAL", totalsLabelX, y, paintH1)
        val totStr = money(total)
        c.drawText(totStr, totalsValueX - paintH1.measureText(totStr), y, paintH1)
        y += 22f

        paintBody.color = Color.BLACK
        c.drawText("Paid in full — ${r.tender.uppercase(Locale.ENGLISH)}", totalsLabelX, y, paintBody)
        y += 28f

        // ── Footer: thank-you + invoice footer ─────
        c.drawLine(MARGIN, y, MARGIN + CONTENT_W, y, paintLine)
        y += 16f
        paintH2.color = primary
        c.drawText("Thank you for your business", MARGIN, y, paintH2)
        y += 14f
        paintMuted.color = Color.rgb(90, 90, 90)
        val footer = shop.invoiceFooter.ifBlank {
            if (shop.gstRegistered)
                "This document is a tax invoice for GST purposes. Prices include GST where applicable."
            else
                "Please retain this receipt for your records."
        }
        // wrap footer lines
        var footerRest = footer
        // Wraps the footer to the content width and stops at 806 so the text stays above the
        // bottom line; any leftover text is dropped.
        while (footerRest.isNotEmpty() && y < PAGE_H - 36f) {
            val avail = paintMuted.breakText(footerRest, true, CONTENT_W, null)
            // Taking at least one character guarantees the loop shrinks footerRest each pass and
            // ends.
            val chunk = footerRest.take(avail.coerceAtLeast(1))
            c.drawText(chunk, MARGIN, y, paintMuted)
            y += 12f
            footerRest = footerRest.drop(chunk.length)
        }
        // Pins the bottom line to at least 810, so it sits at the page foot unless the footer has
        // already pushed y lower.
        y = maxOf(y, PAGE_H - 32f)
        paintSmall.color = Color.rgb(140, 140, 140)
        c.drawText("Powered by MiX Retail BMS", MARGIN, y, paintSmall)
        val pg = "Page 1 of 1"
        c.drawText(pg, MARGIN + CONTENT_W - paintSmall.measureText(pg), y, paintSmall)

        // Bottom accent bar
        paintFill.color = primary
        c.drawRect(0f, PAGE_H - 6f, PAGE_W, PAGE_H, paintFill)
    }

    /**
     * Draws one label/value pair with the value right-aligned to valueX. bold switches from
     * paintBody to paintH2, and the chosen paint is reset to black.
     */
    private fun totalRow(
        paintH2: Paint, paintBody: Paint, c: Canvas,
        labelX: Float, y: Float, valueX: Float,
        label: String, value: String, bold: Boolean = false,
    ): Float {
        val p = if (bold) paintH2 else paintBody
        p.color = Color.BLACK
        c.drawText(label, labelX, y, p)
        c.drawText(value, valueX - p.measureText(value), y, p)
        return y + 15f
    }

    /**
     * Parses an ISO-8601 instant and shows it in the device's time zone. On failure a blank input
     * becomes the current time, and any other text is shown as given.
     */
    private fun formatDate(iso: String): String {
        return try {
            val inst = Instant.parse(iso)
            dateFmt.format(inst.atZone(ZoneId.systemDefault()))
        } catch (_: Exception) {
            if (iso.isBlank()) dateFmt.format(Instant.now().atZone(ZoneId.systemDefault())) else iso
        }
    }

    /**
     * US grouping and two decimals: 1234.5 becomes "$1,234.50".
     */
    private fun money(v: Double): String = "$" + String.format(Locale.US, "%,.2f", v)
    /**
     * Numeric strings are reformatted. Anything else keeps an existing leading "$" or gets one
     * added, so "abc" becomes "$abc".
     */
    private fun money(v: String): String {
        val d = v.toDoubleOrNull()
        return if (d != null) money(d) else if (v.startsWith("$")) v else "$$v"
    }

    /**
     * Each call creates a fresh Paint, so recolouring one text style never changes another.
     */
    private fun p(size: Float, style: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = size
        typeface = Typeface.create(Typeface.SANS_SERIF, style)
        isSubpixelText = true
    }

    /**
     * Returns a copy with the fallback name and leaves the receipt's own brand untouched.
     */
    private fun ShopBrand.withFallbackName(fallbackName: String): ShopBrand {
        return if (name.isNotBlank()) this else copy(name = fallbackName.ifBlank { "Retail Store" })
    }

    /**
     * Takes the first letters of the first two words, or the first two letters of a single word:
     * "Hardware Depot" gives "HD" and "Tools" gives "TO". The "MX" case applies only to a blank
     * name, which drawInvoice never passes because it applies withFallbackName first.
     */
    private fun ShopBrand.initials(): String {
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> "MX"
            parts.size == 1 -> parts[0].take(2).uppercase(Locale.ENGLISH)
            else -> (parts[0].first().toString() + parts[1].first().toString()).uppercase(Locale.ENGLISH)
        }
    }
}
