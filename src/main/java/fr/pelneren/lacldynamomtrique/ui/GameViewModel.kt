/*
 * Runs a timing game for Compose: a coroutine started at construction moves a needle back and
 * forth across 0..1 about every 16 ms, and the UI reads the observable state fields. onTighten
 * scores a hit when the needle lies within half of targetWidth of targetPos, raising speed,
 * narrowing the zone and moving it, while a miss costs a life and clears the streak. Successful
 * hits and the final score go to GameRepository in their own coroutines, and reset restores score,
 * lives, speed and zone width without stopping the loop.
 */
package fr.pelneren.lacldynamomtrique.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.pelneren.lacldynamomtrique.data.GameRepository
import fr.pelneren.lacldynamomtrique.ui.components.MechanicalYellow
import fr.pelneren.lacldynamomtrique.ui.components.RacingRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.random.Random

class GameViewModel(private val repository: GameRepository) : ViewModel() {
    var score by mutableIntStateOf(0)
    var streak by mutableIntStateOf(0) // Série de réussites
    var lives by mutableIntStateOf(3)
    var isGameOver by mutableStateOf(false)
    
    var needlePos by mutableFloatStateOf(0f)
    var targetPos by mutableFloatStateOf(0.6f)
    var targetWidth by mutableFloatStateOf(0.18f)
    var speed by mutableFloatStateOf(0.012f)
    private var movingRight = true
    
    var feedbackText by mutableStateOf("")
    var feedbackColor by mutableStateOf(Color.White)
    var currentQuote by mutableStateOf("Prêt pour le serrage ?")

    private val quotes = listOf(
        "C'est serré à combien ? Au pif, c'est bien aussi !",
        "Un quart de tour avant que ça pète !",
        "Si c'est pas foiré, c'est pas serré.",
        "La clé dyna, c'est pour ceux qui n'ont pas de bras.",
        "Clac ! Ah non, ça c'était l'os...",
        "T'as mis de la graisse ? Non ? Parfait.",
        "Ça bougera pas, c'est du costaud !"
    )

    private val failQuotes = listOf(
        "Filetage foiré ! Bravo champion.",
        "Vis cassée, journée gâchée !",
        "Trop mou, ça va se barrer !",
        "C'est de la mécanique, pas du beurre !",
        "Arrête tout, tu massacres le matos."
    )

    init {
        startGameLoop()
    }

    private fun startGameLoop() {
        viewModelScope.launch {
            // The loop lasts as long as viewModelScope does; during game over it only sleeps, so
            // reset resumes motion without launching a new loop.
            while (true) {
                if (!isGameOver) {
                    updateNeedle()
                }
                delay(16) 
            }
        }
    }

    private fun updateNeedle() {
        if (movingRight) {
            needlePos += speed
            // Direction flips once the bound is reached or passed; the position itself is not
            // clamped, so it can end up to one speed step beyond 1 or below 0.
            if (needlePos >= 1f) {
                movingRight = false
            }
        } else {
            needlePos -= speed
            if (needlePos <= 0f) {
                movingRight = true
            }
        }
    }

    fun onTighten() {
        if (isGameOver) return

        val diff = abs(needlePos - targetPos)
        
        // Example: with targetPos 0.6 and targetWidth 0.18, a hit needs the needle strictly
        // between 0.51 and 0.69.
        if (diff < targetWidth / 2) {
            // RÉUSSITE CRITIQUE
            val bonus = 10 + (streak * 2)
            score += bonus
            streak++
            feedbackText = "PARFAIT ! +$bonus"
            feedbackColor = MechanicalYellow
            currentQuote = quotes.random()
            
            // Difficulté croissante
            speed += 0.0008f
            // Each hit shrinks the zone by 2%, for example from 0.18 to 0.1764, and never below
            // 0.06.
            targetWidth = (targetWidth * 0.98f).coerceAtLeast(0.06f)
            // nextFloat is in [0, 1), so about a fifth of draws land exactly on 0.2 and another
            // fifth exactly on 0.8.
            targetPos = Random.nextFloat().coerceIn(0.2f, 0.8f)
            
            // On avance dans la progression
            viewModelScope.launch {
                repository.incrementBolts()
            }
        } else {
            // ÉCHEC
            lives--
            streak = 0
            feedbackText = failQuotes.random()
            feedbackColor = RacingRed
            
            // Once isGameOver is set, later taps return early, so the score is saved once per
            // game.
            if (lives <= 0) {
                isGameOver = true
                viewModelScope.launch {
                    repository.saveScore(score)
                }
            }
        }
        
        // Efface le message seulement s'il n'a pas été remplacé entre-temps
        val shownText = feedbackText
        viewModelScope.launch {
            delay(1500)
            if (feedbackText.contains(shownText)) feedbackText = ""
        }
    }

    /**
     * Needle position, direction and targetPos are kept as they were.
     */
    fun reset() {
        score = 0
        streak = 0
        lives = 3
        isGameOver = false
        speed = 0.012f
        targetWidth = 0.18f
        feedbackText = ""
        currentQuote = "Allez, on s'y remet !"
    }
}
