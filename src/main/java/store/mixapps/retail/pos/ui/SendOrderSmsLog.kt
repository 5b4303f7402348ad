/*
 * Records an order-confirmation SMS attempt with the server, turning an earlier send Result into a
 * success flag and error text.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailApi
import store.mixapps.retail.pos.sms.SmsSender

@Suppress("unused")
private class SendOrderSmsLog(
    private val viewModel: PosViewModel,
    private val session: PosSession,
    private val phone: String,
    private val body: String,
    private val order: RetailApi.OpenOrder,
    private val result: Result<Unit>,
) {
    /**
     * The attempt is tagged "order_confirm" and carries the order id; a failed result whose
     * message is null logs an empty error string.
     */
    suspend operator fun invoke(): Result<Unit> =
        viewModel.api.logSms(
            session.pin,
            session.tenant,
            SmsSender.normalizePhone(phone),
            body,
            "order_confirm",
            order.id,
            result.isSuccess,
            result.exceptionOrNull()?.message.orEmpty(),
        )
}
