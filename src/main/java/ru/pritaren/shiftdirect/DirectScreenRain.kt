package ru.pritaren.shiftdirect

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay

// Advances the rain phase every 60 ms while movement and animations are enabled.
internal suspend fun rainAnimation(moving: Boolean, phase: MutableFloatState) {
    if (!moving || !animationsEnabled()) return
    // Runs until the coroutine is cancelled; delay is the cancellation point.
    while (true) {
        delay(60L)
        phase.floatValue += 2f
    }
}
