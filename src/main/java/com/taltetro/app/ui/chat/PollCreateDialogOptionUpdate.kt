/*
 * Builds a handler that replaces the option at index with typed text and leaves the others
 * unchanged.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

fun pollCreateDialogOptionUpdate(options: MutableState<List<String>>, index: Int): (String) -> Unit =
    { v ->
        options.value = options.value.mapIndexed { i, s: String -> if (i == index) v else s }
    }
