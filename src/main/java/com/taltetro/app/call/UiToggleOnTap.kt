/*
 * Builds a tap callback that toggles uiHidden only when videoStage is true. videoStage is fixed at
 * creation, so a new callback is needed when it changes.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class UiToggleOnTap(
    private val videoStage: Boolean,
    private val uiHidden: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (videoStage) {
            uiHidden.value = !uiHidden.value
        }
    }
}

internal fun uiToggleOnTap(videoStage: Boolean, uiHidden: MutableState<Boolean>): (Offset) -> Unit {
    return UiToggleOnTap(videoStage, uiHidden)
}
