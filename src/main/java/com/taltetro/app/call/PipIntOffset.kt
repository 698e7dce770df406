/*
 * Converts pipOffset to a whole-pixel IntOffset. The state is read inside invoke, so each call
 * gets the latest drag position.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

private class PipIntOffset(private val pipOffset: MutableState<Offset>) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = with(density) {
        // Each axis rounds to the nearest pixel, so x = -12.6 becomes -13.
        IntOffset(pipOffset.value.x.roundToInt(), pipOffset.value.y.roundToInt())
    }
}

internal fun pipIntOffset(pipOffset: MutableState<Offset>): (Density) -> IntOffset {
    return PipIntOffset(pipOffset)
}
