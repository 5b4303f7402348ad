/*
 * Persists payment provider settings in a preferences DataStore and exposes them as a Flow of
 * PaymentConfig. Both reading and writing trim the text fields, so emitted configs never carry
 * surrounding whitespace. Missing keys read back as empty strings, and a missing port reads back
 * as 0.
 */
package store.mixapps.retail.pos.payments

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared once at top level so every PaymentStore uses the single DataStore that the delegate
 * creates for this file name.
 */
private val Context.paymentDataStore by preferencesDataStore(name = "retail_pos_payments")

class PaymentStore(private val context: Context) {
    private val providerKey = stringPreferencesKey("provider")
    private val merchantKey = stringPreferencesKey("merchant_id")
    private val terminalKey = stringPreferencesKey("terminal_id")
    private val hostKey = stringPreferencesKey("host")
    private val portKey = intPreferencesKey("port")
    private val notesKey = stringPreferencesKey("notes")

    // Maps each stored snapshot to a new PaymentConfig, so collectors receive an update after
    // every save.
    val configFlow: Flow<PaymentConfig> = context.paymentDataStore.data.map { prefs ->
        PaymentConfig(
            provider = PaymentProviderKind.fromId(prefs[providerKey]),
            merchantId = prefs[merchantKey].orEmpty().trim(),
            terminalId = prefs[terminalKey].orEmpty().trim(),
            host = prefs[hostKey].orEmpty().trim(),
            port = prefs[portKey] ?: 0,
            notes = prefs[notesKey].orEmpty().trim()
        )
    }

    suspend fun save(config: PaymentConfig) {
        context.paymentDataStore.edit { prefs ->
            prefs[providerKey] = config.provider.id
            prefs[merchantKey] = config.merchantId.trim()
            prefs[terminalKey] = config.terminalId.trim()
            prefs[hostKey] = config.host.trim()
            // Clamps the port to the TCP range before storing it, so 70000 is saved as 65535 and
            // -1 is saved as 0.
            prefs[portKey] = config.port.coerceIn(0, 65535)
            prefs[notesKey] = config.notes.trim()
        }
    }
}
