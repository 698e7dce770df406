/*
 * Builds a click handler that flips the multi flag on each call.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

fun pollCreateDialogMultiToggle(multi: MutableState<Boolean>): () -> Unit =
    {
        multi.value = !multi.value
    }
