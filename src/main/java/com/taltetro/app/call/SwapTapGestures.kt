/*
 * Runs tap detection on the pointer scope, and each tap flips swapped through swapToggleOnTap.
 */
package com.taltetro.app.call

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectSwapTap(swapped: MutableState<Boolean>) {
    detectTapGestures(onTap = swapToggleOnTap(swapped))
}
