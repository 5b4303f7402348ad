/*
 * Turns one finished sale into plain-text outputs: a full receipt or tax invoice, a short SMS, a
 * packing label, and a print job that combines them. The shop name comes from the nested
 * ShopBrand, then the shopName field, then a fixed default. The combined print job uses the label
 * builder once and the full-receipt builder twice through the invoice-copy wrapper, so any change
 * to the receipt text appears in both printed invoice copies. The total is a String printed as
 * given, and only the GST breakdown parses it.
 */
package store.mixapps.retail.pos.data

/**
 * Every field after lines has an empty or default value, and the builders test fields with
 * isNotBlank or ifBlank, so whitespace-only values count as absent.
 */
data class SaleReceipt(
    val id: String,
    val tender: String,
    val total: String,
    val lines: List<ReceiptLine>,
    val customerName: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",
    val customerBusinessName: String = "",
    val customerAbn: String = "",
    val customerAddress: String = "",
    val deliveryAddress: String = "",
    val deliveryInstructions: String = "",
    val shopName: String = "",
    val staffName: String = "",
    val createdAt: String = "",
    val shop: ShopBrand = ShopBrand(),
    val registerId: String = "",
    val paymentNote: String = "",
) {
    fun asShareText(): String {
        val b = StringBuilder()
        // A blank brand name falls back to shopName, and if that is also blank the fixed default
        // is used.
        val name = shop.name.ifBlank { shopName }.ifBlank { "MiX Retail" }
        b.appendLine(name)
        if (shop.abn.isNotBlank()) b.appendLine("ABN ${shop.abn}")
        if (shop.phone.isNotBlank() || shop.email.isNotBlank()) {
            val parts = listOfNotNull(shop.phone.takeIf { it.isNotBlank() }, shop.email.takeIf { it.isNotBlank() })
            b.appendLine(parts.joinToString(" · "))
        }
        if (shop.address.isNotBlank()) b.appendLine(shop.address)
        b.appendLine()
        b.appendLine(if (shop.gstRegistered) "TAX INVOICE" else "RECEIPT")
        b.appendLine("Sale $id")
        if (createdAt.isNotBlank()) b.appendLine(createdAt)
        b.appendLine("Paid: ${tender.uppercase()}")
        if (paymentNote.isNotBlank()) b.appendLine(paymentNote)
        // Any one of name, phone or email is enough to print the line, so a sale with only a phone
        // prints "Customer: Walk-in" followed by the number.
        if (customerName.isNotBlank() || customerPhone.isNotBlank() || customerEmail.isNotBlank()) {
            val who = customerName.ifBlank { "Walk-in" }
            val phone = if (customerPhone.isNotBlank()) " $customerPhone" else ""
            val email = if (customerEmail.isNotBlank()) " $customerEmail" else ""
            b.appendLine("Customer: $who$phone$email")
        }
        if (customerBusinessName.isNotBlank()) b.appendLine("Business: $customerBusinessName")
        if (customerAbn.isNotBlank()) b.appendLine("Customer ABN $customerAbn")
        b.appendLine("------------")
        for (line in lines) {
            b.appendLine("${line.qty} x ${line.title}")
            b.appendLine("   $${line.unitPrice}  $${line.lineTotal}")
        }
        b.appendLine("------------")
        // A total that does not parse becomes 0.0, which hides the GST breakdown, while the TOTAL
        // line below still prints the raw string.
        val grandTotal = total.toDoubleOrNull() ?: 0.0
        if (shop.gstRegistered && shop.pricesIncludeGst && grandTotal > 0.0) {
            // The GST-inclusive total is split back out using the rate as a fraction: a total of
            // 110.00 with a rate of 0.1 gives 100.00 ex GST and 10.00 GST.
            val sub = grandTotal / (1.0 + shop.gstRate)
            val gstPart = grandTotal - sub
            b.appendLine("Subtotal (ex GST)  $${"%.2f".format(sub)}")
            b.appendLine("GST                $${"%.2f".format(gstPart)}")
        }
        b.appendLine("TOTAL              $$total")
        if (staffName.isNotBlank()) b.appendLine("Served by $staffName")
        b.appendLine("Thank you")
        return b.toString()
    }

    /** Compact SMS — hosted invoice URL first, plain text only if link missing. */
    fun asSmsText(invoiceUrl: String = ""): String {
        val b = StringBuilder()
        val name = shop.name.ifBlank { shopName }.ifBlank { "Shop" }
        b.appendLine(name)
        val tax = if (shop.gstRegistered) "Tax invoice" else "Receipt"
        // The first "$" is a literal dollar sign, and the template after it inserts the total.
        b.appendLine("$tax $id · $${total} · ${tender.uppercase()}")
        if (invoiceUrl.isNotBlank()) {
            b.appendLine("View / save PDF:")
            b.appendLine(invoiceUrl.trim())
        } else {
            // Without a link, at most four items are listed, so six lines print four items and
            // then "…+2 more".
            lines.take(4).forEach { b.appendLine("${it.qty}x ${it.title}") }
            if (lines.size > 4) b.appendLine("…+${lines.size - 4} more")
        }
        b.appendLine("Thank you")
        return b.toString()
    }

    /** Out-the-door label for parcel (no line prices, total only). */
    fun asPackingLabelText(scanUrl: String = ""): String {
        val b = StringBuilder()
        val name = shop.name.ifBlank { shopName }.ifBlank { "Shop" }
        b.appendLine("======== PACKING / SHIP LABEL ========")
        b.appendLine(name)
        b.appendLine("ORDER / SALE  $id")
        // Only the first 19 characters of createdAt are kept, and shorter values print unchanged.
        if (createdAt.isNotBlank()) b.appendLine(createdAt.take(19))
        // A blank tender prints as "ORDER".
        b.appendLine("Fulfilment: ${tender.ifBlank { "order" }.uppercase()}")
        b.appendLine("------------------------------------")
        b.appendLine("SHIP / COLLECT TO:")
        b.appendLine(customerName.ifBlank { "Customer" })
        if (customerBusinessName.isNotBlank()) b.appendLine(customerBusinessName)
        if (customerPhone.isNotBlank()) b.appendLine("Ph $customerPhone")
        if (customerEmail.isNotBlank()) b.appendLine(customerEmail)
        // A delivery address takes priority, and the customer's own address is used only when it
        // is blank.
        val addr = deliveryAddress.ifBlank { customerAddress }
        if (addr.isNotBlank()) b.appendLine(addr)
        if (deliveryInstructions.isNotBlank()) {
            b.appendLine("INSTRUCTIONS:")
            b.appendLine(deliveryInstructions)
        }
        b.appendLine("------------------------------------")
        b.appendLine("CONTENTS:")
        for (line in lines) b.appendLine("${line.qty} x ${line.title}")
        b.appendLine("------------------------------------")
        b.appendLine("TOTAL $$total")
        if (scanUrl.isNotBlank()) {
            b.appendLine("SCAN / OPEN delivery details:")
            b.appendLine(scanUrl)
        }
        b.appendLine("Attach invoice copy to this package.")
        b.appendLine("====================================")
        return b.toString()
    }

    /** Single invoice copy block: the share text wrapped in labelled markers. */
    fun asInvoiceCopyText(copyLabel: String): String = buildString {
        appendLine("*** $copyLabel ***")
        append(asShareText())
        appendLine()
        appendLine("*** END $copyLabel ***")
    }

    /** Printer job: pack label + two invoice copies. */
    fun asCombinedPackPrintText(scanUrl: String = ""): String = buildString {
        append(asPackingLabelText(scanUrl))
        appendLine()
        appendLine()
        append(asInvoiceCopyText("INVOICE COPY - STORE RECORDS"))
        appendLine()
        appendLine()
        append(asInvoiceCopyText("INVOICE COPY - WITH SHIPMENT"))
    }
}
