/*
 * Asks model.api to email the receipt withContact and its PDF bytes to the given address, passing
 * the session's pin and tenant.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleReceipt

internal class DeliverReceiptAllEmail(
    private val model: PosViewModel,
    private val session: PosSession,
    private val email: String,
    private val withContact: SaleReceipt,
    private val pdf: ByteArray,
) {
    /**
     * Returns the api's Result unchanged, with no retry or error mapping here.
     */
    suspend operator fun invoke(): Result<String> =
        model.api.emailReceipt(session.pin, session.tenant, email, withContact, pdf)
}
