package store.mixapps.retail.pos.print

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.printerDataStore by preferencesDataStore(name = "retail_pos_printer")

/** Saved network printer (host, port, label, language); a missing host reads as "No printer set". */
class PrinterStore(private val context: Context) {
    private val hostKey = stringPreferencesKey("host")
    private val portKey = intPreferencesKey("port")
    private val labelKey = stringPreferencesKey("label")
    private val languageKey = stringPreferencesKey("language")

    val configFlow: Flow<PrinterConfig> = context.printerDataStore.data.map { prefs ->
        PrinterConfig(
            host = prefs[hostKey].orEmpty(),
            port = prefs[portKey] ?: 9100,
            label = prefs[labelKey].orEmpty(),
            language = NetworkPrinter.Language.entries.firstOrNull { it.name == prefs[languageKey] }
                ?: NetworkPrinter.Language.PCL,
        )
    }

    suspend fun save(config: PrinterConfig) {
        context.printerDataStore.edit { prefs ->
            prefs[hostKey] = config.host.trim()
            prefs[portKey] = config.port
            prefs[labelKey] = config.label.trim()
            prefs[languageKey] = config.language.name
        }
    }
}
