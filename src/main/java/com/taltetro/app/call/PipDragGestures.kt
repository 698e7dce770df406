/*
 * Runs Compose drag detection on the pointer scope and passes each drag delta to pipDragHandler,
 * which clamps and stores the window offset.
 */
package com.taltetro.app.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPipDrag(minX: Float, maxY: Float, pipOffset: MutableState<Offset>) {
    detectDragGestures(onDrag = pipDragHandler(minX, maxY, pipOffset))
}
