/*
 * Click handler that leaves edit mode in the view model, then empties the input text.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

class CancelEditAction(
    private val vm: ChatViewModel,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        vm.cancelEdit()
        input.value = ""
    }
}
