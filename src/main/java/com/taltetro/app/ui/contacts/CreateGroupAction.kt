/*
 * A reusable click handler: each invocation passes the trimmed name and current selected IDs to
 * onCreate, then calls onClose, reading both states at call time.
 */
package com.taltetro.app.ui.contacts

import androidx.compose.runtime.MutableState

internal class CreateGroupAction(
    private val onCreate: (String, List<String>) -> Unit,
    private val onClose: () -> Unit,
    private val name: MutableState<String>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        onCreate(name.value.trim(), selected.value.toList())
        onClose()
    }
}
