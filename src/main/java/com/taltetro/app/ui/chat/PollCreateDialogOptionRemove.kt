/*
 * Builds a handler that removes the option at index; an out-of-range index changes nothing.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

fun pollCreateDialogOptionRemove(options: MutableState<List<String>>, index: Int): () -> Unit =
    {
        options.value = options.value.filterIndexed { i, _ -> i != index }
    }
