/*
 * Stores and reads a few app settings (email, password, app mode, observed user id) in one
 * Preferences DataStore named "settings". Writes go through edit, which commits atomically; reads
 * either take a one-shot snapshot with first() or return a Flow that emits again whenever the
 * stored data changes. Missing keys fall back to defaults: empty strings for credentials, "beacon"
 * for mode, 1 for the user id.
 */
package ru.dalsavel.mayachok.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every SettingsDataStore instance shares a single DataStore for the
 * "settings" file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsDataStore(private val context: Context) {

    suspend fun saveCredentials(email: String, password: String) {
        // Both values are written in one edit, so they are committed together.
        context.dataStore.edit { prefs ->
            prefs[EMAIL_KEY] = email
            prefs[PASSWORD_KEY] = password
        }
    }

    suspend fun getCredentials(): Pair<String, String> {
        val prefs = context.dataStore.data.first()
        return Pair(
            prefs[EMAIL_KEY] ?: "",
            prefs[PASSWORD_KEY] ?: ""
        )
    }

    suspend fun saveAppMode(mode: String) {
        context.dataStore.edit { prefs ->
            prefs[APP_MODE_KEY] = mode
        }
    }

    // The default here must match getAppMode so observers and one-shot readers agree.
    fun getAppModeFlow(): Flow<String> {
        return context.dataStore.data.map { prefs ->
            prefs[APP_MODE_KEY] ?: "beacon"
        }
    }

    suspend fun getAppMode(): String {
        val prefs = context.dataStore.data.first()
        return prefs[APP_MODE_KEY] ?: "beacon"
    }

    suspend fun saveObservedUserId(userId: Int) {
        context.dataStore.edit { prefs ->
            prefs[OBSERVED_USER_ID_KEY] = userId
        }
    }

    fun getObservedUserIdFlow(): Flow<Int> {
        return context.dataStore.data.map { prefs ->
            prefs[OBSERVED_USER_ID_KEY] ?: 1
        }
    }

    suspend fun getObservedUserId(): Int {
        val prefs = context.dataStore.data.first()
        return prefs[OBSERVED_USER_ID_KEY] ?: 1
    }

    // These strings are the stored key names; renaming one makes previously saved values
    // unreadable.
    companion object {
        private val EMAIL_KEY = stringPreferencesKey("user_email")
        private val PASSWORD_KEY = stringPreferencesKey("user_password")
        private val APP_MODE_KEY = stringPreferencesKey("app_mode")
        private val OBSERVED_USER_ID_KEY = intPreferencesKey("observed_user_id")
    }
}
