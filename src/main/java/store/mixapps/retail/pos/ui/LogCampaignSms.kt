/*
 * Records an SMS send attempt through the API, tagged as a campaign message, with the phone
 * normalized by SmsSender and the outcome of the send.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.sms.SmsSender

/**
 * The success flag and error text both come from result, and a successful result logs an empty
 * error message.
 */
internal fun logCampaignSms(
    model: PosViewModel,
    session: PosSession,
    phone: String,
    body: String,
    result: Result<Unit>,
): Result<Unit> = model.api.logSms(
    session.pin,
    session.tenant,
    SmsSender.normalizePhone(phone),
    body,
    "campaign",
    "",
    result.isSuccess,
    result.exceptionOrNull()?.message.orEmpty(),
)
