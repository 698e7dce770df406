/*
 * Closes the attachment menu and inverts silentMode, so each call flips it once whatever its
 * current value.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ToggleSilentMode(
    private val attachOpen: MutableState<Boolean>,
    private val silentMode: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() { attachOpen.value = false; silentMode.value = !silentMode.value }
}
