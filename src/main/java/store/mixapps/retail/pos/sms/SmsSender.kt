package store.mixapps.retail.pos.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager

/** Sends SMS from the device's default SIM (multi-part for long bodies). */
object SmsSender {
    /** Fails without sending when SEND_SMS is not granted, or the number or body is blank. */
    fun send(context: Context, phone: String, body: String): Result<Unit> = runCatching {
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            error("SMS permission not granted — allow Send SMS, or open in Messages")
        }
        require(phone.isNotBlank()) { "No mobile number" }
        require(body.isNotBlank()) { "Message is empty" }
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        } ?: error("No SMS service on this device")
        val parts = sms.divideMessage(body)
        sms.sendMultipartTextMessage(phone.trim(), null, parts, null, null)
    }

    /** Number for the SMS log: separators dropped, a leading "00" written as "+". */
    fun normalizePhone(phone: String): String {
        val t = phone.trim()
        val digits = t.filter { it.isDigit() }
        return when {
            t.startsWith("+") -> "+$digits"
            digits.startsWith("00") -> "+${digits.drop(2)}"
            else -> digits
        }
    }
}
