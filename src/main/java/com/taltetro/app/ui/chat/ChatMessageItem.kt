/*
 * Renders one entry of a chat message list as a lazy-list item, built from the message at the
 * given index plus per-message state maps keyed by client message ID. The caller owns all State
 * and MutableState holders; this function reads the revoked, deleted, edit, secret, read, failed,
 * reaction and comment-count maps and writes back only through the selection, preview, forward,
 * report and input holders. The order of checks is a day divider first, then a revoked
 * placeholder, then a deleted placeholder, and only otherwise the full MessageRow. Most user
 * actions are handed to ChatViewModel, to coroutines in the caller's scope, or to the action
 * objects passed into MessageRow.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.theme.EColors
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One chat list item: a day divider when the day changes, then either a
 * revoked/deleted placeholder or the message row with an optional
 * batch-selection checkbox.
 */
@Composable
internal fun LazyItemScope.MessageItem(
    items: List<Message>,
    index: Int,
    shownMessages: List<Message>,
    revokedIDs: State<Map<String, Boolean>>,
    deletedIDs: State<Set<String>>,
    selMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    myUserID: String,
    imToken: String,
    vm: ChatViewModel,
    canCall: Boolean,
    isGroupChat: Boolean,
    isAdmin: Boolean,
    edits: State<Map<String, String>>,
    secretTexts: State<Map<String, String>>,
    readIDs: State<Set<String>>,
    failedIDs: State<Set<String>>,
    reactions: State<Map<String, Map<String, Set<String>>>>,
    cmtCounts: State<Map<String, Int>>,
    commentsFor: MutableState<String?>,
    scope: CoroutineScope,
    bridge: BridgeApi,
    context: Context,
    input: MutableState<String>,
    forwardMsg: MutableState<Message?>,
    previewImage: MutableState<String?>,
    previewVideo: MutableState<String?>,
    reportTarget: MutableState<Message?>,
    reportOpen: MutableState<Boolean>,
) {
    // The current message comes from items, while the neighbour used for grouping comes from
    // shownMessages at index - 1.
    val m = items[index]
    // The previous (older) message decides whether a day divider is needed.
    val prev = shownMessages.getOrNull(index - 1)
    // At index 0, getOrNull(-1) returns null, so the first item always gets a divider; later items
    // get one only when sameDay reports a different day from the previous message.
    val showHeader = prev == null || !sameDay(prev.sendTime, m.sendTime)

    // The divider is drawn before the placeholder checks, so revoked and deleted messages still
    // start a new day.
    if (showHeader) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label is built from this message's own sendTime, so each divider names the day
            // of the first message shown under it.
            Text(
                dayLabel(m.sendTime),
                style = MaterialTheme.typography.labelMedium,
                color = EColors.inkSoft,
                modifier = Modifier
                    .background(
                        color = EColors.line.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }
    }
    // A revoke is checked before a delete, so an ID that is in both collections shows the revoke
    // text.
    if (revokedIDs.value.containsKey(m.clientMsgID)) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only a stored value of true produces "You"; a false or null value falls back to the
            // sender's nickname, or to "They" when the nickname is null.
            val who = if (revokedIDs.value[m.clientMsgID] == true) L10n.tr("你", "You") else (m.senderNickname ?: L10n.tr("对方", "They"))
            Text(
                "↩️ " + who + L10n.tr("撤回了一条消息", " revoked a message"),
                style = MaterialTheme.typography.labelMedium,
                color = EColors.inkSoft,
            )
        }
    } else if (deletedIDs.value.contains(m.clientMsgID)) {
        // This branch is reached only for messages that are not in the revoked map.
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                L10n.tr("此消息已删除", "Message deleted"),
                style = MaterialTheme.typography.labelMedium,
                color = EColors.inkSoft,
            )
        }
    } else {
    // A null client ID becomes an empty string so it can serve as a key in the selection set and
    // the String-keyed maps.
    val msgCID = m.clientMsgID ?: ""
    // Same sender within five minutes on the same day continues the previous group.
    val continuation = prev != null && prev.sendID == m.sendID &&
        (m.sendTime - prev.sendTime < 5 * 60_000) &&
        sameDay(prev.sendTime, m.sendTime) &&
        !revokedIDs.value.containsKey(prev.clientMsgID) &&
        !deletedIDs.value.contains(prev.clientMsgID)

    // The row holds the optional checkbox and a weighted box, so the message takes whatever width
    // the checkbox leaves.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Batch-selection checkbox column — only when mode is active.
        if (selMode.value) {
            // The callback ignores the Boolean it receives and toggles on the current set instead.
            // It reads selected.value when called, so the lambda remembered per msgCID never works
            // from a stale set.
            Checkbox(
                checked = selected.value.contains(msgCID),
                onCheckedChange = remember(msgCID) {
                    { _: Boolean ->
                        selected.value = if (selected.value.contains(msgCID)) selected.value - msgCID
                                         else selected.value + msgCID
                    }
                },
            )
        }
        // In selection mode, a tap anywhere on the message toggles it exactly as the checkbox
        // does. Outside that mode, no click modifier is added here, so taps reach MessageRow's own
        // handlers.
        Box(
            modifier = Modifier
                .weight(1f)
                .then(
                    if (selMode.value)
                        Modifier.clickable(onClick = remember(msgCID) {
                            { selected.value = if (selected.value.contains(msgCID)) selected.value - msgCID else selected.value + msgCID }
                        })
                    else Modifier,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Ownership is decided only by comparing the sender ID with the current user's ID.
            val isMine = m.sendID == myUserID
            // This expression gives the same key as msgCID. A null result means no local edit, and
            // MessageRow receives null.
            val editFlag = edits.value[m.clientMsgID ?: ""]
            // For example, with a previous message from the same sender at 10:00:00, one at
            // 10:04:59 differs by 299000 ms, which is under 300000, so it continues the group and
            // hides its avatar. One at exactly 10:05:00 starts a new group, as does any message
            // whose predecessor is revoked or deleted.
            val secretFlag = secretTexts.value[msgCID]
            // The message counts as read when either the local read set or the SDK flag says so.
            // onToggleSelect turns selection mode on with only this message selected, dropping any
            // earlier selection. Editing prefills the input with the edited text, then the secret
            // plain text, then the message's own text.
            MessageRow(message = m, mine = isMine, imToken = imToken,
                myUserID = myUserID, edited = editFlag, secret = secretFlag,
                convID = vm.convID, readByPeer = readIDs.value.contains(m.clientMsgID) || m.isRead, canCall = canCall, failed = failedIDs.value.contains(m.clientMsgID), pending = m.status == 1,
                canManage = isGroupChat && isAdmin, showAvatar = !continuation, reactions = reactions.value[msgCID] ?: emptyMap(),
                commentCount = cmtCounts.value[msgCID] ?: 0, bridge = bridge, polls = vm.polls.collectAsState().value,
                onReact = { key -> vm.reactToMessage(m, key) },
                onOpenComments = if (isGroupChat) {
                    // Comments can be opened only in group chats; one-to-one chats pass null. The
                    // action object is remembered per msgCID so recompositions reuse it.
                    remember(msgCID) { ShowCommentsAction(msgCID, commentsFor) }
                } else null,
                onToggleSelect = remember(msgCID) { SelectMessageAction(msgCID, selMode, selected) },
                onShare = { scope.launch { shareMessage(imToken, myUserID, m, context, bridge) } },
                onEditMsg = EditMessageAction(m, msgCID, vm, edits, secretTexts, input),
                onSecret = {
                    scope.launch {
                        // The edited text is passed when one exists, otherwise the secret plain
                        // text, and null when neither map has the ID.
                        openSecret(imToken, myUserID, m, edits.value[msgCID] ?: secretTexts.value[msgCID], context, bridge)
                    }
                },
                onVoice = if (m.contentType == 103) ({ scope.launch { playVoice(imToken, myUserID, m, context, bridge) } }) else null,
                onReply = { vm.quote(m) },
                onPin = { vm.togglePin(m) },
                onForward = { forwardMsg.value = m },
                onRevoke = { vm.revoke(m) },
                onDelete = { vm.delete(m) },
                onImageClick = remember { { url: String -> previewImage.value = url } },
                onVideoClick = remember { { url: String -> previewVideo.value = url } },
                onReport = ReportMessageAction(m, reportTarget, reportOpen),
                onRetry = RetryMessageAction(vm, m),
                onStar = StarMessageAction(scope, bridge, imToken, myUserID, m, context),
                onTranslate = TranslateMessageAction(m, msgCID, scope, edits, secretTexts, bridge, imToken, myUserID, context),
                onTranscribe = if (m.contentType == 103) TranscribeVoiceAction(scope, m, context, bridge, imToken, myUserID) else null,
                onViewed = { vm.viewedOnce(m) },
            )
        }
    }
    }
}
