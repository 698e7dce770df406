package com.taltetro.app.call

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.ranges.coerceIn

internal fun pipDragHandler(minX: Float, maxY: Float, pipOffset: MutableState<Offset>): (PointerInputChange, Offset) -> Unit {
    return { change, offset ->
        change.consume()
        // Keeps x in [minX, 0] and y in [0, maxY]; on a screen too small for the window the range
        // shrinks to 0 instead of being empty.
        val nx = (pipOffset.value.x + offset.x).coerceIn(minOf(minX, 0f), 0f)
        val ny = (pipOffset.value.y + offset.y).coerceIn(0f, maxOf(maxY, 0f))
        pipOffset.value = Offset(nx, ny)
    }
}
