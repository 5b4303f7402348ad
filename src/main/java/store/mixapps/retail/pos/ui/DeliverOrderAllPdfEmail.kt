package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.TaxInvoicePdf

// Builds the tax invoice PDF for the email attachment; null when rendering fails.
internal class DeliverOrderAllPdfEmail(private val receipt: SaleReceipt) {
    /**
     * Any exception from rendering is swallowed, so callers must check for null rather than catch.
     */
    suspend operator fun invoke(): ByteArray? =
        runCatching { TaxInvoicePdf.fromReceipt(receipt) }.getOrNull()
}
