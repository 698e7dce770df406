/*
 * Click handler that copies the chosen suggestion chip into the input, then hides all chips.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

class ChipAction(
    private val chip: String,
    private val input: MutableState<String>,
    private val aiChips: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        input.value = chip
        aiChips.value = emptyList()
    }
}
