/*
 * Draws two Compose visuals that share one palette. The first is a dark full-screen background
 * tiled with faint checker squares. The second is a half-circle gauge whose yellow target band and
 * red needle are placed from fractions of the half-turn. Nothing is kept between recompositions:
 * each draw reads only the parameters and the current layout size, so callers move the gauge by
 * passing new needlePos, targetPos and targetWidth values.
 */
package fr.pelneren.lacldynamomtrique.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Opaque ARGB colours; the gauge reuses RacingRed for the needle and pivot, and MechanicalYellow
 * for the target band.
 */
val RacingRed = Color(0xFFD32F2F)
val MechanicalYellow = Color(0xFFFFD700)
val CarbonBlack = Color(0xFF121212)

@Composable
fun CarbonBackground(modifier: Modifier = Modifier) {
    Box(modifier = modifier
        .fillMaxSize()
        .background(CarbonBlack)
        .drawBehind {
            // Texture subtile de fibre de carbone
            val step = 30.dp.toPx()
            // The step is converted from 30.dp to whole pixels, and the inclusive ranges add a
            // cell at each far edge. At density 3 and a 1080 px width, step is 90, so x runs 0,
            // 90, …, 1080, giving 13 columns. Each cell gets a light square at its top-left and a
            // dark square at its bottom-right, which forms the checker.
            for (x in 0..size.width.toInt() step step.toInt()) {
                for (y in 0..size.height.toInt() step step.toInt()) {
                    drawRect(
                        color = Color.White.copy(alpha = 0.02f),
                        topLeft = Offset(x.toFloat(), y.toFloat()),
                        size = Size(step / 2f, step / 2f)
                    )
                    drawRect(
                        color = Color.Black.copy(alpha = 0.2f),
                        topLeft = Offset(x.toFloat() + step / 2f, y.toFloat() + step / 2f),
                        size = Size(step / 2f, step / 2f)
                    )
                }
            }
        }
    )
}

@Composable
fun TorqueGauge(
    needlePos: Float, // 0..1
    targetPos: Float, // 0..1
    targetWidth: Float, // 0..1 (largeur de la zone cible)
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier
        .fillMaxWidth()
        .height(220.dp)
        .padding(16.dp)
    ) {
        val strokeWidth = 60f
        // The pivot sits at 90% of the height, and radius is passed as the arc's bounding-box
        // size. The drawn arc therefore has a true radius of radius/2, which is 0.375 of the
        // width.
        val center = Offset(size.width / 2f, size.height * 0.9f)
        val radius = size.width * 0.75f

        // Fond de jauge (Arc de 180°)
        drawArc(
            brush = Brush.sweepGradient(
                0.0f to Color.DarkGray.copy(alpha = 0.3f),
                0.5f to Color.Gray.copy(alpha = 0.5f),
                1.0f to Color.DarkGray.copy(alpha = 0.3f),
                center = center
            ),
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(center.x - radius / 2f, center.y - radius / 2f),
            size = Size(radius, radius),
            style = Stroke(width = strokeWidth)
        )

        // Zone Cible (Yellow Zone)
        val targetSweep = 180f * targetWidth
        // Angles run clockwise from three o'clock, so 180° is the left end and 360° the right end.
        // For example, targetPos 0.5 and targetWidth 0.2 give a sweep of 36° and a start of 252°,
        // so the band spans 252–288° and is centred at the top. Inputs are not clamped.
        val targetStart = 180f + (180f * (targetPos - targetWidth / 2f))
        drawArc(
            color = MechanicalYellow,
            startAngle = targetStart,
            sweepAngle = targetSweep,
            useCenter = false,
            topLeft = Offset(center.x - radius / 2f, center.y - radius / 2f),
            size = Size(radius, radius),
            style = Stroke(width = strokeWidth + 10f)
        )
        // This wider translucent stroke shares the solid band's geometry and is drawn after it, so
        // it lays a halo over the band.
        drawArc(
            color = MechanicalYellow.copy(alpha = 0.3f),
            startAngle = targetStart,
            sweepAngle = targetSweep,
            useCenter = false,
            topLeft = Offset(center.x - radius / 2f, center.y - radius / 2f),
            size = Size(radius, radius),
            style = Stroke(width = strokeWidth + 40f)
        )

        // Aiguille
        val needleLength = radius / 1.8f
        // This maps 0..1 to 180..360° in radians. At needlePos 0.5 the angle is 270°, where cos is
        // 0 and sin is −1, so the needle points straight up because y grows downward.
        val angle = (needlePos * 180f + 180f) * (Math.PI / 180).toFloat()
        
        // Shadow
        drawLine(
            color = Color.Black.copy(alpha = 0.5f),
            start = center.copy(x = center.x + 5f, y = center.y + 5f),
            end = Offset(
                center.x + cos(angle) * needleLength + 5f,
                center.y + sin(angle) * needleLength + 5f
            ),
            strokeWidth = 15f
        )

        // The needle is drawn after its shadow, which is offset 5 px down and right. Its length of
        // radius/1.8 reaches slightly past the arc's centre line.
        drawLine(
            color = RacingRed,
            start = center,
            end = Offset(
                center.x + cos(angle) * needleLength,
                center.y + sin(angle) * needleLength
            ),
            strokeWidth = 10f
        )

        // Centre pivot
        drawCircle(color = RacingRed, radius = 20f, center = center)
        // The pivot circles are drawn last so they cover the base of the needle and its shadow.
        drawCircle(color = Color.Black, radius = 8f, center = center)
    }
}
