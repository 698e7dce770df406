/*
 * Menu click handler that closes the menu by clearing menuOpen, then runs onPin.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PinMenuItemClick(
    private val onPin: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = false
        onPin()
    }
}
