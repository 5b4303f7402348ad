/*
 * Opens system printing for a tax invoice PDF, titled with the receipt id.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt

internal suspend fun PosViewModel.openTaxInvoicePrint(pdf: ByteArray, receipt: SaleReceipt) {
    openSystemPrint(pdf, "Tax invoice ${receipt.id}")
}
