/*
 * Sends an SMS through SmsSender, using the application from the view model.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.sms.SmsSender

internal fun sendSmsResult(model: PosViewModel, phone: String, body: String): Result<Unit> =
    SmsSender.send(model.getApplication(), phone, body)
