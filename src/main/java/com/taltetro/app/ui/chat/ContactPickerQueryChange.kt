/*
 * Stores each string passed to it into the shared query state, replacing the previous value.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ContactPickerQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        query.value = value
    }
}
