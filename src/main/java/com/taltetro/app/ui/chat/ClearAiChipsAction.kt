package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

//  ClearAiChipsAction — clears the AI suggestion chips.
class ClearAiChipsAction(private val aiChipsState: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        // Assigning a new list, not mutating one, notifies readers of the state.
        aiChipsState.value = emptyList()
    }
}
