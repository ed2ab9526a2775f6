/*
 * Keeps the best score and a running bolt count in the Preferences DataStore, exposes each as a
 * flow that reads 0 until first written, and updates both inside edit transactions.
 */
package fr.pelneren.lacldynamomtrique.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The app's one Preferences DataStore: the high score and the bolt count.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "game")

class GameRepository(private val context: Context) {

    val highScore: Flow<Int> = context.dataStore
        .data
        .map { it[HIGH_SCORE] ?: 0 }

    val totalBolts: Flow<Int> = context.dataStore
        .data
        .map { it[TOTAL_BOLTS] ?: 0 }

    suspend fun saveScore(score: Int) {
        // Only a strictly higher score replaces the stored best: with a best of 120, saving 90 or
        // 120 leaves 120.
        context.dataStore.edit { prefs ->
            val best = prefs[HIGH_SCORE] ?: 0
            if (score > best) prefs[HIGH_SCORE] = score
        }
    }

    suspend fun incrementBolts() {
        // A missing count is treated as 0, so the first call stores 1.
        context.dataStore.edit { prefs ->
            prefs[TOTAL_BOLTS] = (prefs[TOTAL_BOLTS] ?: 0) + 1
        }
    }

    companion object {
        private val HIGH_SCORE = intPreferencesKey("high_score")
        private val TOTAL_BOLTS = intPreferencesKey("total_bolts")
    }
}
