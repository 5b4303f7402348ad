/*
 * Passes a receipt SMS to model.api.logSms with the session's pin and tenant, and returns the
 * api's Result.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.sms.SmsSender

internal class DeliverReceiptAllLogSms(
    private val model: PosViewModel,
    private val session: PosSession,
    private val phone: String,
    private val body: String,
    private val receipt: SaleReceipt,
) {
    /**
     * Besides the normalized phone and body, the call passes the fixed tag "receipt", the
     * receipt's id and true, in that order.
     */
    suspend operator fun invoke(): Result<Unit> =
        model.api.logSms(
            session.pin,
            session.tenant,
            SmsSender.normalizePhone(phone),
            body,
            "receipt",
            receipt.id,
            true,
        )
}
