/*
 * Flips the shared pinnedExpanded flag on each call, so two calls restore it.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PinnedExpandedToggle(
    private val pinnedExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pinnedExpanded.value = !pinnedExpanded.value
    }
}
