/*
 * Builds the contents of the conversation list's lazy list. While loading with nothing to show, it
 * emits eight placeholder rows; otherwise it emits one row plus a divider for each conversation in
 * shown. Each row reads the channel, online and archived ID sets from Compose state, so changes to
 * those sets recompose the rows. Each row's callbacks are small action objects that capture the
 * conversation and forward to onOpen, the view model or the archived set. Because it is a
 * Function1<LazyListScope, Unit>, it fits where a LazyListScope.() -> Unit is expected.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.ConversationInfo

class ConversationsListContent(
    private val shown: List<ConversationInfo>,
    private val loadingState: State<Boolean>,
    private val channelIDsState: androidx.compose.runtime.MutableState<Set<String>>,
    private val onlineState: androidx.compose.runtime.MutableState<Set<String>>,
    private val archivedState: androidx.compose.runtime.MutableState<Set<String>>,
    private val onOpen: (ConversationInfo) -> Unit,
    private val vm: ConversationsViewModel,
    private val context: android.content.Context,
    private val me: com.taltetro.app.core.Credentials?,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            // Loading skeleton while the list is still empty.
            if (loadingState.value && shown.isEmpty()) {
                // These placeholders appear only when shown is empty, so the items call below adds
                // no rows at the same time and the two never mix.
                items(8) { ConversationRowSkeleton() }
            }
            // Lazy list keys must be unique, so two conversations with the same conversationID in
            // shown would make Compose throw.
            items(
                shown,
                key = { c -> c.conversationID },
            ) { c ->
                val isChannel = conversationsScreenIsChannel(channelIDsState, c)
                // Conversation type 1 is a one-to-one chat.
                val peerOnline = c.conversationType == 1 && onlineState.value.contains(c.userID)
                // The archive action gets the same archivedState, so toggling archive changes this
                // flag on the next recomposition.
                val isArchived = archivedState.value.contains(c.conversationID)

                ConversationRow(
                    conversation = c,
                    isChannel = isChannel,
                    peerOnline = peerOnline,
                    isArchived = isArchived,
                    onClick = ConversationOpen(onOpen, c),
                    onPin = ConversationPinAction(vm, c),
                    onMute = ConversationMuteAction(vm, c),
                    onArchive = ConversationArchiveAction(c, context, me, archivedState),
                    onDelete = ConversationDeleteAction(vm, c),
                )
                // Every row gets a divider, including the last one.
                HorizontalDivider(thickness = 0.5.dp, color = EColors.lineSoft)
            }
        }
    }
}
