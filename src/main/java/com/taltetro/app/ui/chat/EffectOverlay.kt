package com.taltetro.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** The emoji each effect rains (or, for balloons, lifts) across the screen. */
private val EffectEmoji = mapOf(
    "confetti" to "🎊", "fire" to "🔥", "hearts" to "❤️", "fireworks" to "🎆", "snow" to "❄️", "balloons" to "🎈", "money" to "💸",
)

/** The full-screen effect of [fxEffect] played once over the chat (about 2.5 s); it then clears the flag. */
@Composable
internal fun EffectOverlay(fxEffect: MutableState<String?>) {
    val fx = fxEffect.value ?: return
    val emoji = EffectEmoji[fx] ?: "✨"
    val progress = remember(fx) { Animatable(0f) }
    LaunchedEffect(fx) {
        progress.animateTo(1f, tween(2500, easing = LinearEasing))
        fxEffect.value = null
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val up = fx == "balloons"
        repeat(18) { i ->
            // Each piece starts at its own height above the screen, so they arrive one after another.
            val x = maxWidth * ((i * 37 % 100) / 100f)
            val fall = (maxHeight + maxHeight * 0.6f) * progress.value - maxHeight * (0.6f * (i % 6) / 6f)
            Text(emoji, Modifier.offset(x = x, y = if (up) maxHeight - fall else fall), style = MaterialTheme.typography.headlineMedium)
        }
    }
}
