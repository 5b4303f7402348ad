/*
 * Emails a sale receipt with its PDF attachment through the view model's API, under the session's
 * pin and tenant.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleReceipt

@Suppress("unused")
private class SendReceiptEmailResult(
    private val viewModel: PosViewModel,
    private val session: PosSession,
    private val email: String,
    private val receipt: SaleReceipt,
    private val pdf: ByteArray,
) {
    /**
     * The API's Result passes through without mapping.
     */
    suspend operator fun invoke(): Result<String> =
        viewModel.api.emailReceipt(session.pin, session.tenant, email, receipt, pdf)
}
