package com.taltetro.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.Message

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One message: avatar (first of a group), bubble, reactions, comment count, time and my send marks. A tap
 * opens the message's media; a long press opens the message menu ([MessageMenu]).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    message: Message, mine: Boolean, imToken: String, myUserID: String, edited: String?, secret: String?,
    convID: String, readByPeer: Boolean, canCall: Boolean, failed: Boolean, pending: Boolean, canManage: Boolean,
    showAvatar: Boolean, reactions: Map<String, Set<String>>, commentCount: Int, bridge: BridgeApi,
    polls: Map<String, BridgeApi.Poll>, onReact: (String) -> Unit, onOpenComments: (() -> Unit)?,
    onToggleSelect: () -> Unit, onShare: () -> Unit, onEditMsg: () -> Unit, onSecret: () -> Unit,
    onVoice: (() -> Unit)?, onReply: () -> Unit, onPin: () -> Unit, onForward: () -> Unit, onRevoke: () -> Unit,
    onDelete: () -> Unit, onImageClick: (url: String) -> Unit, onVideoClick: (url: String) -> Unit,
    onReport: () -> Unit, onRetry: () -> Unit, onStar: () -> Unit, onTranslate: () -> Unit,
    onTranscribe: (() -> Unit)?, onViewed: () -> Unit,
) {
    val menuOpen = remember(convID, message.clientMsgID) { mutableStateOf(false) }
    val open: (() -> Unit)? = when (message.contentType) {
        102 -> imageUrlOf(message)?.let { url -> { onImageClick(url) } }
        103 -> onVoice
        104 -> videoUrlOf(message)?.let { url -> { onVideoClick(url) } }
        else -> null
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = if (showAvatar) 4.dp else 1.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        if (!mine) {
            if (showAvatar) Avatar(message.senderNickname, message.senderFaceUrl, 32.dp) else Spacer(Modifier.width(32.dp))
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // Names head a sender's group in group chats only.
            if (!mine && !canCall && showAvatar) {
                Text(message.senderNickname ?: message.sendID ?: "", style = MaterialTheme.typography.labelSmall, color = EColors.inkSoft)
            }
            Box {
                Box(
                    Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (mine) EColors.BubbleMine else EColors.Line)
                        .combinedClickable(onClick = { open?.invoke() }, onLongClick = { menuOpen.value = true })
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    MessageBody(message, mine, edited, secret, polls, bridge, imToken, myUserID, onSecret, onViewed)
                }
                MessageMenu(
                    message, mine, edited, secret, canManage, commentCount, menuOpen, onReact, onOpenComments,
                    onToggleSelect, onShare, onEditMsg, onReply, onPin, onForward, onRevoke, onDelete, onReport, onStar,
                    onTranslate, onTranscribe,
                )
            }
            if (reactions.isNotEmpty()) ReactionChips(reactions, myUserID, onReact)
            if (onOpenComments != null && commentCount > 0) {
                Text("💬 $commentCount", Modifier.clickable(onClick = onOpenComments).padding(2.dp),
                    style = MaterialTheme.typography.labelSmall, color = EColors.brand)
            }
            SendMarks(message, mine, edited != null, readByPeer, pending, failed, onRetry)
        }
    }
}

/** The time, "edited", and on my messages: sending, failed (tap to resend), sent or read. */
@Composable
private fun SendMarks(message: Message, mine: Boolean, edited: Boolean, read: Boolean, pending: Boolean, failed: Boolean, onRetry: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val time = if (message.sendTime > 0) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.sendTime)) else ""
        Text(time + if (edited) L10n.tr(" 已编辑", " edited") else "", style = MaterialTheme.typography.labelSmall, color = EColors.inkSoft)
        if (mine) {
            Spacer(Modifier.width(4.dp))
            when {
                failed -> Text(L10n.tr("❗ 发送失败，点此重发", "❗ Failed, tap to resend"), Modifier.clickable(onClick = onRetry),
                    style = MaterialTheme.typography.labelSmall, color = EColors.danger)
                pending -> Text("⏳", style = MaterialTheme.typography.labelSmall)
                read -> Text(L10n.tr("✓✓ 已读", "✓✓ Read"), style = MaterialTheme.typography.labelSmall, color = EColors.brand)
                else -> Text("✓", style = MaterialTheme.typography.labelSmall, color = EColors.inkSoft)
            }
        }
    }
}

/** One chip per emoji with its count; mine are highlighted, and a tap toggles my reaction. */
@Composable
private fun ReactionChips(reactions: Map<String, Set<String>>, myUserID: String, onReact: (String) -> Unit) {
    Row(Modifier.padding(top = 2.dp)) {
        reactions.forEach { (emoji, users) ->
            Text("$emoji ${users.size}",
                Modifier.padding(end = 4.dp)
                    .background(if (myUserID in users) EColors.brandLight else EColors.Line, RoundedCornerShape(10.dp))
                    .clickable { onReact(emoji) }.padding(horizontal = 6.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The uploaded picture, or the local file while it is sending. */
internal fun imageUrlOf(m: Message): String? =
    m.pictureElem?.sourcePicture?.url?.ifBlank { null } ?: m.pictureElem?.sourcePath?.ifBlank { null }

internal fun videoUrlOf(m: Message): String? =
    m.videoElem?.videoUrl?.ifBlank { null } ?: m.videoElem?.videoPath?.ifBlank { null }
