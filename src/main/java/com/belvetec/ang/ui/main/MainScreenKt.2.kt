package com.belvetec.ang.ui.main

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belvetec.ang.R

private val MatrixGreen = Color(0xFF68FF7A)

private val MatrixWhite = Color(0xFFF2F7F3)

private val TerminalFont = FontFamily.Monospace

// Terminal-style window: a title bar with three dots, then the message with a block cursor.
@Composable
private fun modeTerminalMessage(
    expanded: Boolean,
    state: MutableState<String>,
) {
    // The trailing block glyph is a fixed cursor and does not blink.
    val message = "> ${state.value}▌"
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .background(Color(0xFF252A27))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(Color(0xFFFF5F57), CircleShape),
            )
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(Color(0xFFFFBD2E), CircleShape),
            )
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(Color(0xFF28C840), CircleShape),
            )
            Text(
                text = stringResource(R.string.shift_terminal_title),
                color = MatrixWhite.copy(alpha = 0.70f),
                style = MaterialTheme.typography.labelSmall,
                fontFamily = TerminalFont,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        Text(
            text = message,
            color = MatrixGreen,
            style = if (expanded) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
            fontFamily = TerminalFont,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

@Composable
fun Capsule(
    drawable: Int,
    active: Boolean,
    accent: Color,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "capsuleGlow")
    // This swings between 0.22 and 0.56 and back, a full cycle of 2900 ms.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.22f,
        targetValue = 0.56f,
        animationSpec = infiniteRepeatable(
            animation = tween(1450),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "capsuleGlowAlpha",
    )
    // The 1600 ms period differs from the glow's 1450 ms, so the two pulses drift out of phase
    // instead of peaking together.
    val shineAlpha by infiniteTransition.animateFloat(
        initialValue = 0.03f,
        targetValue = 0.17f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "capsuleGlintAlpha",
    )
    // The 86 dp box is wider than the 78 dp images, leaving 4 dp on each side where the glow shows
    // past the image edge.
    Box(
        modifier = Modifier.size(86.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (active) {
            Box(
                modifier = Modifier
                    .size(86.dp)
                    .graphicsLayer { alpha = glowAlpha }
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                accent.copy(alpha = 0.34f),
                                Color.Transparent,
                            )
                        ),
                        shape = CircleShape,
                    )
            )
        }
        // A null description marks the image as decorative for accessibility services.
        AsyncImage(
            model = drawable,
            contentDescription = null,
            modifier = Modifier.size(78.dp),
            contentScale = ContentScale.Fit
        )
        if (active) {
            // The overlay is the same drawable at the same size and scale, so it sits exactly on
            // the base image. Its alpha pulse adds a faint shine only while active.
            AsyncImage(
                model = drawable,
                contentDescription = null,
                modifier = Modifier
                    .size(78.dp)
                    .graphicsLayer { alpha = shineAlpha },
                contentScale = ContentScale.Fit
            )
        }
    }
}
