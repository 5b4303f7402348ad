/*
 * Hands already-rendered PDF bytes to model.openSystemPrint under a title built from the receipt.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt

internal class DeliverReceiptAllPrint(
    private val model: PosViewModel,
    private val pdf: ByteArray,
    private val receipt: SaleReceipt,
) {
    suspend operator fun invoke() {
        // A receipt id of 42 gives the title "Tax invoice 42".
        model.openSystemPrint(pdf, "Tax invoice ${receipt.id}")
    }
}
