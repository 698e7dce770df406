/*
 * Builds a handler that copies typed text unchanged into the message state.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

fun scheduleDialogTextUpdate(text: MutableState<String>): (String) -> Unit =
    {
        text.value = it
    }
