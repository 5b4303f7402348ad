/*
 * Logs an SMS sent from the device, taking the template key and order id from the given UI state
 * rather than from fixed values.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.sms.SmsSender

internal class SendSmsViaSimLog(
    private val viewModel: PosViewModel,
    private val session: PosSession,
    private val phone: String,
    private val body: String,
    private val state: PosUiState,
    private val ok: Boolean,
    private val err: String,
) {
    /**
     * The phone is normalized here, while ok and err go through unchanged.
     */
    suspend operator fun invoke(): Result<Unit> =
        viewModel.api.logSms(
            session.pin,
            session.tenant,
            SmsSender.normalizePhone(phone),
            body,
            state.smsTemplateKey,
            state.smsOrderId,
            ok,
            err,
        )
}
