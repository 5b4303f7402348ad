/*
 * Sends an SMS through SmsSender with the view model's Application context and returns its Result
 * unchanged.
 */
package store.mixapps.retail.pos.ui

import android.app.Application

import store.mixapps.retail.pos.sms.SmsSender

internal fun sendSmsViaSimResult(
    viewModel: PosViewModel,
    phone: String,
    body: String,
): Result<Unit> = SmsSender.send(viewModel.getApplication<Application>(), phone, body)
