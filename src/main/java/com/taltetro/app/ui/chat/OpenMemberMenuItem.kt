package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.GroupMembersInfo

/**
 * Clickable-row body for a member: opens the management menu for [m] when
 * [manageable] is set.
 */
internal class OpenMemberMenuItem(
    private val manageable: Boolean,
    private val m: GroupMembersInfo,
    private val memberMenuFor: MutableState<String?>,
) : Function0<Unit> {
    /**
     * When not manageable the click does nothing; the menu is keyed by userID.
     */
    override fun invoke() { if (manageable) memberMenuFor.value = m.userID }
}
