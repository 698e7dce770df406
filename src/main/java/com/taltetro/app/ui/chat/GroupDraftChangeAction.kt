/*
 * Replaces the shared draft state's value with each new text it receives.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

class GroupDraftChangeAction(
    private val draftState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        draftState.value = it
    }
}
