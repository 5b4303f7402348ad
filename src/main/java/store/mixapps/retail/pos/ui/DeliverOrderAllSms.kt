/*
 * Sends body as an SMS to phone through SmsSender, passing the model's application, and returns
 * SmsSender's Result.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.sms.SmsSender

internal class DeliverOrderAllSms(
    private val model: PosViewModel,
    private val phone: String,
    private val body: String,
) {
    suspend operator fun invoke(): Result<Unit> =
        SmsSender.send(model.getApplication(), phone, body)
}
