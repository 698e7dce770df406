/*
 * Each invocation flips the shared camera-on state, for use as a click handler.
 */
package com.taltetro.app.call

import androidx.compose.runtime.MutableState

class CamToggleAction(
    private val camOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        camOn.value = !camOn.value
    }
}
