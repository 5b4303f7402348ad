/*
 * Does the same as DeliverOrderAllSms: sends body to phone through SmsSender with the model's
 * application, returning its Result.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.sms.SmsSender

internal class DeliverReceiptAllSms(
    private val model: PosViewModel,
    private val phone: String,
    private val body: String,
) {
    suspend operator fun invoke(): Result<Unit> =
        SmsSender.send(model.getApplication(), phone, body)
}
