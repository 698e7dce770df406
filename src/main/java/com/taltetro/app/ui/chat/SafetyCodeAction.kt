/*
 * Launches the safety code request in the given coroutine scope. A non-null result is written to
 * safetyCodeText. Unlike fetchSafetyCode, a null result leaves the state unchanged and shows no
 * toast.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SafetyCodeAction(
    private val scope: CoroutineScope,
    private val vm: ChatViewModel,
    private val safetyCodeText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val code = vm.safetyCode()
            if (code != null) {
                safetyCodeText.value = code
            }
        }
    }
}
