/*
 * Text-change callback that stores each new question string into questionState, replacing the
 * previous value.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PollQuestionChange(
    private val questionState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        questionState.value = it
    }
}
