/*
 * Each invocation flips the shared speaker-on state, for use as a click handler.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState

class SpeakerToggleAction(
    private val speakerOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        speakerOn.value = !speakerOn.value
    }
}
