/*
 * Renders a sale receipt into tax invoice PDF bytes.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.TaxInvoicePdf

@Suppress("unused")
private class SendOrderEmailPdf(
    private val salesReceipt: SaleReceipt,
) {
    /**
     * Any failure while building the PDF yields null instead of an exception.
     */
    suspend operator fun invoke(): ByteArray? =
        runCatching { TaxInvoicePdf.fromReceipt(salesReceipt) }.getOrNull()
}
