/*
 * Logs a receipt SMS attempt with the server, tagged "receipt" and keyed by the sale receipt id.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.sms.SmsSender

@Suppress("unused")
private class SendReceiptSmsLog(
    private val viewModel: PosViewModel,
    private val session: PosSession,
    private val phone: String,
    private val body: String,
    private val salesReceipt: SaleReceipt,
    private val ok: Boolean,
    private val err: String,
) {
    /**
     * The phone is normalized before logging, while ok and err are passed on exactly as the caller
     * supplied them.
     */
    suspend operator fun invoke(): Result<Unit> =
        viewModel.api.logSms(
            session.pin,
            session.tenant,
            SmsSender.normalizePhone(phone),
            body,
            "receipt",
            salesReceipt.id,
            ok,
            err,
        )
}
