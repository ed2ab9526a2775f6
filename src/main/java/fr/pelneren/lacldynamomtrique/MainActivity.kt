/*
 * Runs the torque-tightening game: the activity builds a GameRepository and a GameViewModel, then
 * passes the view model together with the repository's high score and bolt total to
 * MainGameScreen. The screen reads view model properties for score, lives, streak, needle and
 * target, feedback, quote and game-over state. It sends input back through two calls: onTighten
 * from the action button and reset from a tap on the game-over overlay. The two stored totals
 * arrive as flows that are collected into Compose state, separate from the view model's own
 * fields.
 */
package fr.pelneren.lacldynamomtrique

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import fr.pelneren.lacldynamomtrique.data.GameRepository
import fr.pelneren.lacldynamomtrique.ui.GameViewModel
import fr.pelneren.lacldynamomtrique.ui.components.CarbonBackground
import fr.pelneren.lacldynamomtrique.ui.components.MechanicalYellow
import fr.pelneren.lacldynamomtrique.ui.components.RacingRed
import fr.pelneren.lacldynamomtrique.ui.components.TorqueGauge

/**
 * Draws edge to edge, so the screen below pads itself with the status and navigation bar insets.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Setup Repository & ViewModel
        // The application context: the ViewModel keeps this repository across a configuration change.
        val repository = GameRepository(applicationContext)

        // Simple ViewModel factory
        val factory = object : ViewModelProvider.Factory {
            // create ignores modelClass and returns a GameViewModel for any request, so the cast
            // is unchecked and the warning is suppressed. viewModel() calls the factory only when
            // its store holds no instance yet.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return GameViewModel(repository) as T
            }
        }

        setContent {
            // Using material3 compose
            val viewModel: GameViewModel = viewModel(factory = factory)
            // Both totals show 0 until the repository flow emits its first value. Each later
            // emission recomposes the screen with the new number.
            val highScore by repository.highScore.collectAsState(initial = 0)
            val totalBolts by repository.totalBolts.collectAsState(initial = 0)

            MaterialTheme {
                MainGameScreen(viewModel, highScore, totalBolts)
            }
        }
    }
}

@Composable
fun MainGameScreen(viewModel: GameViewModel, highScore: Int, totalBolts: Int) {
    // Read here during composition because the onClick lambda below cannot read a composition
    // local; the donation button uses this context to start its intent.
    val context = LocalContext.current
    // Box stacks its children in order: background, then the game column, then the game-over
    // overlay. The overlay is therefore drawn over everything else.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CarbonBackground()

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(20.dp))

            // --- HEADER ---
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("SCORE", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("${viewModel.score}", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("MEILLEUR", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("$highScore", color = MechanicalYellow, fontSize = 32.sp, fontWeight = FontWeight.Black)
                }
            }

            Spacer(Modifier.height(16.dp))

            // --- VIES & COMBO ---
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // There are always three heart slots, and slot i is red while i < lives. With
                // lives = 2, slots 0 and 1 are red and slot 2 is gray. A lives value above 3 still
                // shows three red hearts, and 0 or below shows all gray.
                repeat(3) { i ->
                    Icon(
                        Icons.Default.Favorite,
                        null,
                        modifier = Modifier.size(28.dp).padding(2.dp),
                        tint = if (i < viewModel.lives) RacingRed else Color.DarkGray
                    )
                }
                Spacer(Modifier.width(16.dp))
                // At streak 0 the combo label is left out entirely, so the row holds only the
                // hearts.
                if (viewModel.streak > 0) Text("COMBO x${viewModel.streak}", color = MechanicalYellow, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }

            // This weight and the 0.5f spacer below split the leftover height 2:1, so the gap
            // above the gauge is twice the gap below the feedback. The readout under the gauge is
            // needlePos × 250 truncated by toInt: 0.5 shows 125 Nm and 0.999 shows 249 Nm.
            Spacer(Modifier.weight(1f))

            // --- JAUGE ---
            TorqueGauge(viewModel.needlePos, viewModel.targetPos, viewModel.targetWidth)

            // --- NUM DISPLAY ---
            Text("${(viewModel.needlePos * 250).toInt()} Nm", color = Color.White, fontSize = 50.sp, fontWeight = FontWeight.Black)

            // The fixed 40 dp height reserves room for the feedback line, so the quote and button
            // below do not move while the text animates in or out.
            Column(Modifier.height(40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                // Feedback is visible whenever feedbackText is non-empty, so an empty string is
                // the hidden state.
                AnimatedVisibility(viewModel.feedbackText.isNotEmpty(), enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                    Text(viewModel.feedbackText, color = viewModel.feedbackColor, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }

            Spacer(Modifier.weight(0.5f))

            // --- CITATION ---
            Surface(
                modifier = Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp)),
                color = Color.White.copy(alpha = 0.07f),
                shape = RoundedCornerShape(16.dp)
            ) {
                // The quote is wrapped in literal double quotes, so an empty currentQuote still
                // shows a pair of quote marks.
                Text(
                    text = "\"${viewModel.currentQuote}\"",
                    modifier = Modifier.padding(20.dp),
                    color = Color.LightGray,
                    fontSize = 16.sp,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(32.dp))

            // --- BOUTON D'ACTION ---
            Button(
                onClick = { viewModel.onTighten() },
                modifier = Modifier.fillMaxWidth().height(85.dp).clip(RoundedCornerShape(20.dp)).border(2.dp, RacingRed, RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.buttonColors(containerColor = RacingRed.copy(alpha = 0.8f)),
                shape = RoundedCornerShape(20.dp),
                content = { Text("SERRER LE BOULON", fontWeight = FontWeight.Black, fontSize = 22.sp, color = Color.White, letterSpacing = 1.sp) }
            )

            // --- FOOTER ---
            Spacer(Modifier.height(20.dp))
            // The version label sits on the left and the donation button on the right. That button
            // fires an ACTION_VIEW intent for an external donation page through the context
            // captured at the top.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("v1.0 - Atelier Exemple", color = Color.Gray, fontSize = 12.sp)

                // Bouton Donation
                IconButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID"))
                        context.startActivity(intent)
                    },
                    modifier = Modifier.clip(CircleShape).background(MechanicalYellow.copy(alpha = 0.15f))
                ) {
                    Text("☕", fontSize = 18.sp)
                }
            }
        }

        // --- ÉCRAN GAME OVER ---
        if (viewModel.isGameOver) {
            // The overlay is drawn last inside the outer Box, so it covers the whole game. Its
            // clickable takes a tap anywhere and calls reset, and because it sits on top the
            // tighten button beneath receives no touches while the overlay shows.
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.92f))
                    .clickable { viewModel.reset() },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("RUPTURE !", color = RacingRed, fontSize = 56.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(8.dp))
                    // The score still comes from viewModel.score, and totalBolts comes from the
                    // repository flow rather than from the view model.
                    Text("SCORE FINAL: ${viewModel.score}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text("BOULONS SERRÉS: $totalBolts", color = MechanicalYellow, fontSize = 18.sp)

                    Spacer(Modifier.height(48.dp))
                    Icon(Icons.Default.Refresh, "Retry", modifier = Modifier.size(70.dp), tint = Color.White)
                    Spacer(Modifier.height(16.dp))
                    Text("TAP POUR RECOMMENCER", color = Color.Gray, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
