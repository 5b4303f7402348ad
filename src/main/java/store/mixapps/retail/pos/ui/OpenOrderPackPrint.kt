/*
 * Opens system printing for an order pack PDF, titled with the receipt id.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt

internal suspend fun PosViewModel.openOrderPackPrint(pdf: ByteArray, receipt: SaleReceipt) {
    openSystemPrint(pdf, "Order pack ${receipt.id}")
}
