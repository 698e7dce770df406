/*
 * Each invocation flips the shared microphone-on state, for use as a click handler.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState

class MicToggleAction(
    private val micOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        micOn.value = !micOn.value
    }
}
