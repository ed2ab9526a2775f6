package fr.pelneren.lacldynamomtrique.data

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GameRepository(private val context: Context) {

    /**
     * Emits 0 until a score is first stored.
     */
    val highScore: Flow<Int> = context.dataStore
        .data
        .map { it[HIGH_SCORE] ?: 0 }

    val totalBolts: Flow<Int> = context.dataStore
        .data
        .map { it[TOTAL_BOLTS] ?: 0 }

    suspend fun saveScore(score: Int) {
        // Comparing inside edit keeps the read and write in one transaction, so concurrent saves
        // never replace a higher score with a lower one.
        context.dataStore.edit { prefs ->
            val best = prefs[HIGH_SCORE] ?: 0
            if (score > best) prefs[HIGH_SCORE] = score
        }
    }

    suspend fun incrementBolts() {
        context.dataStore.edit { prefs ->
            prefs[TOTAL_BOLTS] = (prefs[TOTAL_BOLTS] ?: 0) + 1
        }
    }

    companion object {
        private val HIGH_SCORE = PreferencesKeys.intKey("high_score")
        private val TOTAL_BOLTS = PreferencesKeys.intKey("total_bolts")
    }
}
