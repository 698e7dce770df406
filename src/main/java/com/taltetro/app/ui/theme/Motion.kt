/*
 * Shared animation specs and small pulsing indicators. Each spec function builds a new spec every
 * time it is called. Each composable runs its own infinite transition that moves an alpha value
 * between two bounds and reverses direction each cycle. The colors come from EColors at
 * composition time, except for the recording dot.
 */
package com.taltetro.app.ui.theme

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ==================== 微动效 ====================
fun sendSpring(): SpringSpec<Float> = spring<Float>(dampingRatio = 0.5f, stiffness = 10000f)
/**
 * A 300 ms tween for new messages appearing. The recall tween below uses the same easing with 350
 * ms.
 */
fun msgEnterTween(): TweenSpec<Float> = tween<Float>(300, easing = FastOutSlowInEasing)
fun recallTween(): TweenSpec<Float> = tween<Float>(350, easing = FastOutSlowInEasing)

@Composable
fun OnlinePulseDot(modifier: Modifier = Modifier, size: Dp = 13.dp) {
    val t = rememberInfiniteTransition(label = "online")
    // Fades from 1 to 0.3 over 2000 ms and back again, so one full pulse takes 4 s.
    val alpha by t.animateFloat(1f, 0.3f, animationSpec = infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "onlineAlpha")
    // Modifier order matters here. The Surface circle is drawn first at full size, so it stays
    // opaque. The padding then shrinks the green dot, for example to 9 dp when size is 13 dp, and
    // alpha fades only that inner dot.
    Box(modifier = modifier.size(size).background(EColors.Surface, CircleShape).padding(2.dp).alpha(alpha).background(EColors.Ok, CircleShape))
}

@Composable
fun SkeletonBlock(modifier: Modifier = Modifier, shape: RoundedCornerShape = RoundedCornerShape(8.dp)) {
    val t = rememberInfiniteTransition(label = "skel")
    // Linear fade between 0.55 and 1, taking 1500 ms each way.
    val alpha by t.animateFloat(0.55f, 1f, animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse), label = "skelAlpha")
    // Alpha comes before background, so the whole Line-colored block fades.
    Box(modifier = modifier.alpha(alpha).background(EColors.Line, shape))
}

@Composable
fun RecPulseDot(modifier: Modifier = Modifier, size: Dp = 8.dp) {
    val t = rememberInfiniteTransition(label = "rec")
    // tween(1000) falls back to the default easing, giving 1000 ms per direction.
    val alpha by t.animateFloat(1f, 0.25f, animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "recAlpha")
    // A fixed red that does not follow applyDark or applyAccent.
    Box(modifier = modifier.size(size).alpha(alpha).background(Color(0xFFDC2626), CircleShape))
}
