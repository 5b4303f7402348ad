/*
 * Emails a sale receipt and its PDF bytes through the view model's API, using the session's pin
 * and tenant.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleReceipt

@Suppress("unused")
private class SendOrderEmailResult(
    private val viewModel: PosViewModel,
    private val session: PosSession,
    private val email: String,
    private val receipt: SaleReceipt,
    private val pdf: ByteArray,
) {
    /**
     * The API's Result is returned as is, with no retry or mapping.
     */
    suspend operator fun invoke(): Result<String> =
        viewModel.api.emailReceipt(
            session.pin,
            session.tenant,
            email,
            receipt,
            pdf,
        )
}
