/*
 * Increments a shared counter by one on each call.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.runtime.MutableState

internal class SavedDialogReloadAction(
    private val reload: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {

            // Each call stores a different value, so Compose state sees every call as a change.
            reload.value = reload.value + 1

    }
}
