/*
 * Keeps the point-of-sale session as string preferences in a DataStore. sessionFlow rebuilds a
 * PosSession from those strings on every emission, saveSession writes all fields in one edit, and
 * clear wipes them so the flow falls back to defaults.
 */
package store.mixapps.retail.pos.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SessionStore(private val context: Context) {
    private val pinKey = stringPreferencesKey("pin")
    private val storeKey = stringPreferencesKey("store")
    private val registerKey = stringPreferencesKey("register_id")
    private val userNameKey = stringPreferencesKey("user_name")
    private val userIdKey = stringPreferencesKey("user_id")
    private val userRoleKey = stringPreferencesKey("user_role")
    private val userPermsKey = stringPreferencesKey("user_permissions")
    private val backendKey = stringPreferencesKey("backend")
    private val tenantKey = stringPreferencesKey("tenant")

    val sessionFlow: Flow<PosSession> = context.dataStore.data.map { prefs ->
        // Anything other than "bms" falls back to the Carney backend.
        val backend = if (prefs[backendKey].orEmpty().lowercase(Locale.ROOT) == "bms") {
            BackendMode.BMS
        } else {
            BackendMode.CARNEY
        }
        // Permissions are stored joined by "|"; parsing trims entries and drops blank ones, so "
        // sell| refund||" reads back as [sell, refund].
        val perms = prefs[userPermsKey].orEmpty()
            .split("|")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        PosSession(
            pin = prefs[pinKey].orEmpty(),
            store = prefs[storeKey] ?: "gympie",
            registerId = prefs[registerKey].orEmpty(),
            user = if (prefs[userIdKey].isNullOrBlank() && prefs[userNameKey].isNullOrBlank()) {
                null
            } else {
                RetailUser(
                    id = prefs[userIdKey].orEmpty(),
                    name = prefs[userNameKey].orEmpty(),
                    role = prefs[userRoleKey].orEmpty(),
                    store = prefs[storeKey].orEmpty(),
                    permissions = perms
                )
            },
            backend = backend,
            tenant = prefs[tenantKey].orEmpty()
        )
    }

    suspend fun saveSession(
        pin: String,
        store: String,
        registerId: String,
        user: RetailUser,
        backend: BackendMode,
        tenant: String
    ) {
        context.dataStore.edit { prefs ->
            prefs[pinKey] = pin
            prefs[storeKey] = store
            prefs[registerKey] = registerId
            prefs[userIdKey] = user.id
            prefs[userNameKey] = user.name
            prefs[userRoleKey] = user.role
            // Must use the same "|" separator that sessionFlow splits on.
            prefs[userPermsKey] = user.permissions.joinToString(separator = "|")
            // Written in lowercase; "carney" reads back as CARNEY through the non-"bms" fallback.
            prefs[backendKey] = when (backend) {
                BackendMode.BMS -> "bms"
                BackendMode.CARNEY -> "carney"
            }
            prefs[tenantKey] = tenant
        }
    }

    suspend fun clear() {
        // Afterwards the flow emits an empty pin, store "gympie", no user and the CARNEY backend.
        context.dataStore.edit { it.clear() }
    }
}
