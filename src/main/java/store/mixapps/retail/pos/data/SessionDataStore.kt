package store.mixapps.retail.pos.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The preferences DataStore that holds the signed-in session (see [SessionStore]). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "retail_pos_session")
