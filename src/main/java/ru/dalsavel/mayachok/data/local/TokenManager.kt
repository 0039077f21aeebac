/*
 * Keeps one JWT string under a single key in a Preferences DataStore file named "auth", shared by
 * every TokenManager through the Context extension. Writes and removals go through suspend edits.
 * Reads either stream each change or take one snapshot, and both turn a missing key into an empty
 * string.
 */
package ru.dalsavel.mayachok.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")

class TokenManager(private val context: Context) {
    companion object {
        private val JWT_TOKEN_KEY = stringPreferencesKey("jwt_token")
    }

    suspend fun saveToken(token: String) {
        context.tokenDataStore.edit { preferences ->
            preferences[JWT_TOKEN_KEY] = token
        }
    }

    fun getTokenFlow(): Flow<String> {
        return context.tokenDataStore.data.map { preferences ->
            preferences[JWT_TOKEN_KEY] ?: ""
        }
    }

    // Takes only the first emitted snapshot, so it suspends until DataStore has read the file once
    // and then returns.
    suspend fun getToken(): String {
        val preferences = context.tokenDataStore.data.first()
        return preferences[JWT_TOKEN_KEY] ?: ""
    }
    // Checks presence only: any non-empty stored string returns true, with no expiry or format
    // check.
    suspend fun hasValidToken(): Boolean {
        return getToken().isNotEmpty()
    }

    suspend fun clearToken() {
        context.tokenDataStore.edit { preferences ->
            preferences.remove(JWT_TOKEN_KEY)
        }
    }
}
