/*
 * STAND-IN for the device's SMS service (the SIM and the carrier), which Robolectric lacks: SmsManager.divideMessage
 * needs that service and fails with "Sms is not supported". This shadow, registered for every run in
 * robolectric.properties, splits a body as GSM does (160 characters in one message, else parts of 153; 70 / 67
 * for text outside 7-bit ASCII); sending goes on to Robolectric's own ShadowSmsManager, and every message sent
 * from any SmsManager instance is kept in [sent] as (number, whole text).
 */
package store.mixapps.retail.pos.stubs

import android.app.PendingIntent
import android.telephony.SmsManager
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class ShadowSmsService : ShadowSmsManager() {
    companion object {
        val sent: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())
    }

    @Implementation
    public override fun sendMultipartTextMessage(
        destination: String, sc: String?, parts: ArrayList<String>,
        sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        super.sendMultipartTextMessage(destination, sc, parts, sentIntents, deliveryIntents)
        sent += destination to parts.joinToString("")
    }

    @Implementation
    fun divideMessage(text: String): ArrayList<String> {
        val (single, part) = if (text.all { it.code < 128 }) 160 to 153 else 70 to 67
        return if (text.length <= single) arrayListOf(text) else ArrayList(text.chunked(part))
    }
}
