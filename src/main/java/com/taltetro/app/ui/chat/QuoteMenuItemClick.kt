/*
 * Menu click handler that closes the menu by clearing menuOpen, then runs onQuote.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class QuoteMenuItemClick(
    private val onQuote: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = false
        onQuote()
    }
}
