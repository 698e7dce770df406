package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

//  SetInputAction — just sets the input string.
class SetInputAction(private val inputState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Overwrites the whole input; no trimming or length limit is applied.
        inputState.value = it
    }
}
