package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

/** Clears [memberMenuFor], closing the management menu. */
internal class ClearMemberMenuItem(
    private val memberMenuFor: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Null means no member's menu is open.
        memberMenuFor.value = null
    }
}
