/*
 * Sends a receipt text message through SmsSender with the application context from the view model,
 * and returns its Result.
 */
package store.mixapps.retail.pos.ui

import android.app.Application
import store.mixapps.retail.pos.sms.SmsSender

@Suppress("unused")
private class SendReceiptSmsResult(
    private val viewModel: PosViewModel,
    private val phone: String,
    private val body: String,
) {
    suspend operator fun invoke(): Result<Unit> =
        SmsSender.send(viewModel.getApplication<Application>(), phone, body)
}
