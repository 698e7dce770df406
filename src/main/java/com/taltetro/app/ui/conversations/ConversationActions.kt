package com.taltetro.app.ui.conversations

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.Credentials
import io.openim.android.sdk.models.ConversationInfo

class ConversationOpen(
    private val onOpen: (ConversationInfo) -> Unit,
    private val c: ConversationInfo,
) : () -> Unit {
    override fun invoke() = onOpen(c)
}

/** Pin or unpin. */
class ConversationPinAction(private val vm: ConversationsViewModel, private val c: ConversationInfo) : () -> Unit {
    override fun invoke() = vm.togglePin(c)
}

/** Mute or unmute. */
class ConversationMuteAction(private val vm: ConversationsViewModel, private val c: ConversationInfo) : () -> Unit {
    override fun invoke() = vm.toggleMute(c)
}

/** Archive or unarchive. Archiving is local to this device, kept per user in the preferences. */
class ConversationArchiveAction(
    private val c: ConversationInfo,
    private val context: Context,
    private val me: Credentials?,
    private val archivedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val set = archivedState.value
        archivedState.value = if (c.conversationID in set) set - c.conversationID else set + c.conversationID
        prefs(context).edit().putStringSet(archivedKey(me), archivedState.value).apply()
    }
}

/** Delete the conversation and its messages. */
class ConversationDeleteAction(private val vm: ConversationsViewModel, private val c: ConversationInfo) : () -> Unit {
    override fun invoke() = vm.delete(c)
}

/** The archived conversation IDs of [me] on this device. */
internal fun loadArchived(context: Context, me: Credentials?): Set<String> =
    prefs(context).getStringSet(archivedKey(me), null)?.toSet() ?: emptySet()

private fun prefs(context: Context) = context.getSharedPreferences("taltetro", Context.MODE_PRIVATE)

private fun archivedKey(me: Credentials?) = "archived_${me?.userID}"

/** A group whose ex carries the channel marker; channelIDsState holds those groupIDs. */
internal fun conversationsScreenIsChannel(
    channelIDsState: MutableState<Set<String>>,
    c: ConversationInfo,
): Boolean = c.conversationType != 1 && channelIDsState.value.contains(c.groupID)
