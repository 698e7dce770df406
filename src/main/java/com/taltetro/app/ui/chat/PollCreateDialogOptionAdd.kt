/*
 * Builds a handler that appends one blank option to the end of the list.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

fun pollCreateDialogOptionAdd(options: MutableState<List<String>>): () -> Unit =
    {
        options.value = options.value + ""
    }
