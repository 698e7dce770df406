package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

//  InsertCommandAction — puts the chosen slash command
//  into the input.
class InsertCommandAction(
    private val cmd: String,
    private val inputState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any existing input rather than appending to it.
        inputState.value = cmd
    }
}
