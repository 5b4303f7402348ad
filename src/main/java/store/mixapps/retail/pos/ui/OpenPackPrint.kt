/*
 * Sends a packing PDF to the system print flow, naming the job after the receipt's id.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt

suspend fun PosViewModel.openPackPrint(pdf: ByteArray, receipt: SaleReceipt) =
    openSystemPrint(pdf, "Order pack ${receipt.id}")
