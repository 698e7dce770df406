/*
 * Returns a tap callback that ignores the position and inverts swapped.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun swapToggleOnTap(swapped: MutableState<Boolean>): (Offset) -> Unit {
    return { swapped.value = !swapped.value }
}
