/*
 * Draws an animated status header: a canvas backdrop with twinkling stars, a colored glow, slanted
 * lines and a spinning arc, with a pulsing logo and status text laid over it. One infinite
 * transition supplies a 0..1 phase that drives every periodic motion, while a separate animated
 * value scales the logo's height when the connection state changes. The two flags pick the color,
 * which canvas pieces are drawn and how the logo moves; if both are true, the connecting behaviour
 * wins wherever the code tests isConnecting first.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import kotlin.math.sin

/**
 * Keeps no state of its own: everything drawn comes from the two flags and the two labels, so a
 * caller changes the picture only by passing new values.
 */
@Composable
fun ConnectionUniverse(
    isConnecting: Boolean,
    isRunning: Boolean,
    statusLabel: String,
    detailLabel: String?,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "cosmicSailMotion")
    // Rises linearly from 0 to 1 every 1500 ms, then jumps back to 0. Each use multiplies it by
    // the same constant inside sin, so the motions complete one smooth sine period per cycle.
    val sailingPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1500, easing = LinearEasing)),
        label = "sailingPhase"
    )
    // Eases the logo's height scale between 0.76 when idle and 1 when active over 760 ms, instead
    // of snapping when the flags change.
    val sailsRaised by animateFloatAsState(
        targetValue = if (isConnecting || isRunning) 1f else 0.76f,
        animationSpec = tween(760, easing = FastOutSlowInEasing),
        label = "raiseSails"
    )
    // Positions are fractions of the canvas width and height, so the stars keep their layout at
    // any size. The list is built once and reused across recompositions.
    val stars = remember {
        listOf(
            SailStar(0.09f, 0.18f, 1.3f), SailStar(0.18f, 0.72f, 0.8f),
            SailStar(0.28f, 0.10f, 0.7f), SailStar(0.76f, 0.13f, 1.1f),
            SailStar(0.88f, 0.29f, 0.7f), SailStar(0.82f, 0.75f, 1.2f),
            SailStar(0.12f, 0.48f, 0.6f), SailStar(0.92f, 0.58f, 0.6f),
            SailStar(0.31f, 0.84f, 0.8f), SailStar(0.69f, 0.88f, 0.7f)
        )
    }
    val warmGold = Color(0xFFFFB020)
    val slateBlue = Color(0xFF6E86AA)
    val textPrimary = Color(0xFFF7FAFF)
    val textSecondary = Color(0xADF7FAFF)
    // Green when running, amber while connecting, muted blue while idle.
    val brilliantColor = when {
        isRunning -> Color(0xFF28D69A)
        isConnecting -> warmGold
        else -> slateBlue
    }

    Box(
        modifier
            .fillMaxWidth()
            .height(236.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Centre point for the rigging lines and the arc, placed at 42% of the height. At the
            // fixed 236dp height it sits about 99dp from the top.
            val anchor = Offset(center.x, size.height * 0.42f)

            // Fills the whole canvas, but the color is visible only within 110dp either side of
            // centre. It peaks at 0.14 alpha in the middle, and the transparent end stops extend
            // past both edges.
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.Transparent, brilliantColor.copy(0.05f), brilliantColor.copy(0.14f), brilliantColor.copy(0.05f), Color.Transparent),
                    startX = center.x - 110.dp.toPx(),
                    endX = center.x + 110.dp.toPx()
                )
            )
            stars.forEachIndexed { index, star ->
                val twinkle = 0.55f + sin((sailingPhase + index * 0.13f) * 6.283f) * 0.45f
                drawCircle(
                    color = Color.White,
                    radius = star.radius.dp.toPx(),
                    center = Offset(size.width * star.x, size.height * star.y),
                    alpha = 0.09f + 0.12f * twinkle
                )
            }

            if (isConnecting || isRunning) {
                // The lines are stronger while connecting: alpha 0.45 for the left line and 0.315
                // for the right, against 0.22 and 0.154 while running.
                val rigging = if (isConnecting) 0.45f else 0.22f
                drawLine(
                    brilliantColor.copy(alpha = rigging), Offset(center.x - 16.dp.toPx(), anchor.y + 48.dp.toPx()),
                    Offset(center.x - 5.dp.toPx(), anchor.y + 82.dp.toPx()), 2.dp.toPx(), StrokeCap.Round
                )
                drawLine(
                    brilliantColor.copy(alpha = rigging * 0.7f), Offset(center.x + 14.dp.toPx(), anchor.y + 48.dp.toPx()),
                    Offset(center.x + 5.dp.toPx(), anchor.y + 90.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round
                )
            }

            if (isConnecting) {
                // The start angle turns a full 360° every 1500 ms. The 232° sweep leaves a 128°
                // gap, which makes the rotation visible. The 156dp box centred on the anchor gives
                // a 78dp radius.
                drawArc(
                    color = brilliantColor,
                    startAngle = sailingPhase * 360f,
                    sweepAngle = 232f,
                    useCenter = false,
                    topLeft = Offset(center.x - 78.dp.toPx(), anchor.y - 78.dp.toPx()),
                    size = Size(156.dp.toPx(), 156.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                )
            }
        }

        // Stacks the logo and labels over the canvas, which fills the same Box underneath them.
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) hands this box whatever height the text rows leave free, and the logo is
            // centred inside that space.
            Box(
                Modifier
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.shift_vpn_logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(150.dp)
                        .graphicsLayer {
                            // Scaling from the bottom edge makes the 0.76 idle height shrink the
                            // logo downward toward its base rather than toward its middle.
                            transformOrigin = TransformOrigin(0.5f, 1f)
                            scaleY = sailsRaised
                            // While running, the width pulses gently between 1.00 and 1.02 of its
                            // size.
                            scaleX = if (isRunning) 1.01f + sin(sailingPhase * 6.283f) * 0.01f else 1f
                            // Bobs ±3dp while connecting and ±1.5dp while running; when idle it
                            // holds a fixed 5dp downward offset with no motion.
                            translationY = when {
                                isConnecting -> sin(sailingPhase * 6.283f) * 3.dp.toPx()
                                isRunning -> sin(sailingPhase * 6.283f) * 1.5.dp.toPx()
                                else -> 5.dp.toPx()
                            }
                            rotationZ = if (isConnecting) sin(sailingPhase * 6.283f) * 1.2f else 0f
                            alpha = if (isConnecting || isRunning) 1f else 0.72f // حفظ الشفافية
                        }
                )
            }
            Text(
                text = statusLabel,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
            // The detail row is left out entirely when detailLabel is null, so the status text
            // then sits directly under the logo.
            if (detailLabel != null) {
                Text(
                    text = detailLabel,
                    modifier = Modifier.padding(top = 4.dp),
                    color = textSecondary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
