package com.belvetec.ang.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import kotlinx.coroutines.delay

private val MatrixGreen: Color = Color(0xFF68FF7A)

/*
 * Terminal-style mode message: types its text out one character at a time,
 * keeps it on screen for a while and then fades it away.
 */
@Composable
fun ModeTerminalMessage(smartMode: Boolean?, eventId: Int, modifier: Modifier = Modifier, television: Boolean = false) {
    val text = when (smartMode) {
        true -> stringResource(R.string.shift_terminal_smart_message)
        false -> stringResource(R.string.shift_terminal_all_message)
        null -> ""
    }
    var visible by remember { mutableStateOf(false) }
    var typedText by remember { mutableStateOf("") }

    // Keyed on eventId and text, so a new event or a changed mode cancels any run in progress and
    // starts typing again from an empty line.
    LaunchedEffect(eventId, text) {
        // Event id 0 and a null mode (empty text) show nothing.
        if (eventId == 0 || text.isEmpty()) return@LaunchedEffect
        visible = true
        typedText = ""
        text.indices.forEach { index ->
            typedText = text.take(index + 1)
            // At 18 ms per character, a 40-character message takes about 720 ms to type out.
            delay(18)
        }
        // The full text stays for 5.2 s before the 260 ms fade-out starts.
        delay(5200)
        visible = false
    }

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(140)),
        exit = fadeOut(animationSpec = tween(260))
    ) {
        // This is only a maximum width, so shorter text gives a narrower box.
        val messageWidth = if (television) 440.dp else 330.dp
        Surface(
            modifier = Modifier
                .widthIn(max = messageWidth)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xF20A0E0C),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(0.8.dp, MatrixGreen.copy(alpha = 0.5f))
        ) {
            MessageContent(television, typedText)
        }
    }
}


@Composable
private fun MessageContent(television: Boolean, typedText: String) {
}
