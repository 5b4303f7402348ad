/*
 * Renders withContact as tax invoice PDF bytes; runCatching turns any thrown exception into null
 * instead of propagating it.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.TaxInvoicePdf

internal class DeliverReceiptAllPdfSafe(private val withContact: SaleReceipt) {
    suspend operator fun invoke(): ByteArray? =
        runCatching { TaxInvoicePdf.fromReceipt(withContact) }.getOrNull()
}
