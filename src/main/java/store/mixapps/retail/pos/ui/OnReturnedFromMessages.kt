/*
 * Runs once the user returns from the messages app. For BMS sessions with a non-blank phone and
 * body, it first logs the SMS on the IO dispatcher. It then marks the return in the UI state and
 * sets a prompt asking the user to tap Done or reopen Messages.
 */
package store.mixapps.retail.pos.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import store.mixapps.retail.pos.data.BackendMode
import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.sms.SmsSender

internal suspend fun PosViewModel.onReturnedFromMessages(
    session: PosSession,
    phone: String,
    body: String,
    state: PosUiState,
) {
    if (session.backend == BackendMode.BMS && phone.isNotBlank() && body.isNotBlank()) {
        withContext(Dispatchers.IO) {
            // The phone is normalized before logging, and the template key and order id come from
            // the state passed in.
            api.logSms(
                session.pin,
                session.tenant,
                SmsSender.normalizePhone(phone),
                body,
                state.smsTemplateKey,
                state.smsOrderId,
                true,
                "opened_messages_app",
            )
        }
    }
    // withContext suspends until logging finishes, so this update always runs after the log call
    // returns.
    _state.update { next ->
        next.copy(
            smsReturnedFromMessages = true,
            message = "Back in POS — if you sent the SMS, tap Done. Or edit & open Messages again.",
        )
    }
}
