/*
 * Renders the receipt as tax invoice PDF bytes through TaxInvoicePdf; any exception reaches the
 * caller.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.TaxInvoicePdf

internal class DeliverReceiptAllPdf(private val receipt: SaleReceipt) {
    suspend operator fun invoke(): ByteArray =
        TaxInvoicePdf.fromReceipt(receipt)
}
