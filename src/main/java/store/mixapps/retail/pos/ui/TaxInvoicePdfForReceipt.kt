/*
 * Builds the tax invoice PDF bytes for a receipt by delegating to TaxInvoicePdf.fromReceipt.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.TaxInvoicePdf

internal suspend fun taxInvoicePdfForReceipt(receipt: SaleReceipt): ByteArray {
    return TaxInvoicePdf.fromReceipt(receipt)
}
