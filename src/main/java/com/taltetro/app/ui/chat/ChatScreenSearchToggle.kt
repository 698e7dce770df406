/*
 * Acts as a plain () -> Unit. Each call flips whether search is open and clears the query, so
 * search always reopens empty.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenSearchToggle(
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        searchOpen.value = !searchOpen.value
        searchQuery.value = ""
    }
}
