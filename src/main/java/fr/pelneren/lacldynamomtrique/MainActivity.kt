package fr.pelneren.lacldynamomtrique

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import fr.pelneren.lacldynamomtrique.data.GameRepository
import fr.pelneren.lacldynamomtrique.ui.GameViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Setup Repository & ViewModel
        val repository = GameRepository(this)

        // Simple ViewModel factory
        val factory = object : ViewModelProvider.Factory {
            // The cast to T cannot be checked because T is erased at runtime.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Ignores modelClass and always builds a GameViewModel, so this factory serves
                // only that type; the provider calls it only when no instance is stored yet.
                val model = GameViewModel(repository)

                return model as T
            }
        }

        setContent {
            // Using material3 compose
            val viewModel: GameViewModel = viewModel(factory = factory)
            // Zero is shown until the repository flow emits its first stored value.
            val highScore by repository.highScore.collectAsState(initial = 0)
            val totalBolts by repository.totalBolts.collectAsState(initial = 0)

            MaterialTheme {
                MainGameScreen(viewModel, highScore, totalBolts)
            }
        }
    }
}
