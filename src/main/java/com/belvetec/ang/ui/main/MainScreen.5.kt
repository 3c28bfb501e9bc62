package com.belvetec.ang.ui.main

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import java.util.Locale

private val MatrixBlack = Color(0xFF020705)
private val MatrixGreen = Color(0xFF68FF7A)
private val MatrixWhite = Color(0xFFF2F7F3)
private val TerminalFont = FontFamily.Monospace

@Composable
private fun ConnectionButton(
    isConnecting: Boolean,
    isRunning: Boolean,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val transition = rememberInfiniteTransition(label = "connectionPulse")
    // Pulse runs 0.18 to 0.62 and back, 900 ms each way, so one full cycle takes 1.8 s; it
    // animates even while idle but only the connecting and running states read it.
    val pulse by transition.animateFloat(
        initialValue = 0.18f,
        targetValue = 0.62f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "connectionPulseAlpha"
    )

    // Chosen by isRunning alone, so a button that is connecting but not yet running still shows
    // the connect text.
    val label = stringResource(
        if (isRunning) R.string.shift_disconnect else R.string.shift_connect
    )
    val shape = RoundedCornerShape(18.dp)
    val containerColor = MatrixBlack.copy(alpha = if (enabled) 0.86f else 0.58f)
    // Idle buttons get a steady green outline; connecting or running ones pulse in the accent color.
    val lineColor = when {
        // Checked first, so a disabled button shows the dim outline even while connecting or
        // running.
        !enabled -> MatrixWhite.copy(alpha = 0.20f)
        // With pulse in 0.18..0.62 this alpha stays in 0.48..0.92, so the outline never fully
        // fades or saturates.
        isConnecting || isRunning -> accent.copy(alpha = pulse + 0.30f)
        else -> MatrixGreen.copy(alpha = 0.66f)
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 12.dp)
            .height(58.dp)
            .semantics(mergeDescendants = false) {
                // Screen readers get the string as written, not the uppercased text drawn below.
                contentDescription = label
            }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                    onClick()
                }
            ),
        shape = shape,
        color = containerColor,
        border = BorderStroke(1.5.dp, lineColor),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (isConnecting) {
                // Highlight band that sweeps across the button with the pulse.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The band centre moves between 18% and 62% of the width, never reaching the
                    // right edge; the band spans 90 dp each side of it.
                    val x = size.width * pulse
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                accent.copy(alpha = 0.24f),
                                Color.Transparent
                            ),
                            startX = x - 90.dp.toPx(),
                            endX = x + 90.dp.toPx()
                        )
                    )
                }
            }
            Text(
                text = label.uppercase(Locale.getDefault()),
                color = if (enabled) MatrixWhite else MatrixWhite.copy(alpha = 0.34f),
                fontFamily = TerminalFont,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.6.sp
            )
        }
    }
}
