package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

//  AppendInputAction — appends the emoji to the input string.
class AppendInputAction(
    private val e: String,
    private val inputState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Adds to the end of the string; existing text is kept.
        inputState.value = inputState.value + e
    }
}
