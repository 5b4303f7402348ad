package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailApi
import store.mixapps.retail.pos.sms.SmsSender

/** Record the order-confirmation SMS for [order] in the comms log. */
suspend fun PosViewModel.logDeliverySmsResult(
    session: PosSession, phone: String, body: String, order: RetailApi.OpenOrder
): Result<Unit> =
    api.logSms(session.pin, session.tenant, SmsSender.normalizePhone(phone), body,
        template = "order_confirm", orderId = order.id, ok = true)
