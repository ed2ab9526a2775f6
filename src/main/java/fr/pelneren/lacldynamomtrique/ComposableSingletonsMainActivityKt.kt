package fr.pelneren.lacldynamomtrique

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import fr.pelneren.lacldynamomtrique.ui.components.MechanicalYellow

// Shared composable lambdas used by the main game screen
internal object ComposableSingletonsMainActivityKt {
    // Content of the main tightening button
    val serrerButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "SERRER !",
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            color = Color.White
        )
    }

    // Icon of the donation button
    val donationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ShoppingCart,
            contentDescription = "Donation",
            tint = MechanicalYellow
        )
    }
}
