package com.taltetro.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.taltetro.app.core.L10n
import com.taltetro.app.im.Protocol

import io.openim.android.sdk.models.Message

/** The emoji offered at the top of the message menu. */
private val QuickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * The long-press menu of a message. Text actions only show on text; secret messages are not forwarded or
 * shared; pinning needs a group admin; revoking is for my messages or an admin; reporting for others' messages.
 */
@Composable
internal fun MessageMenu(
    message: Message, mine: Boolean, edited: String?, secret: String?, canManage: Boolean, commentCount: Int,
    menuOpen: MutableState<Boolean>, onReact: (String) -> Unit, onOpenComments: (() -> Unit)?,
    onToggleSelect: () -> Unit, onShare: () -> Unit, onEditMsg: () -> Unit, onReply: () -> Unit, onPin: () -> Unit,
    onForward: () -> Unit, onRevoke: () -> Unit, onDelete: () -> Unit, onReport: () -> Unit, onStar: () -> Unit,
    onTranslate: () -> Unit, onTranscribe: (() -> Unit)?,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val isSecret = Protocol.typeOf(message) == "secret"
    val isText = message.contentType == 101 || message.contentType == 114 || secretPlainOf(secret) != null
    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
        Row(Modifier.padding(horizontal = 8.dp)) {
            QuickReactions.forEach { e ->
                Text(e, Modifier.clickable { menuOpen.value = false; onReact(e) }.padding(6.dp), style = MaterialTheme.typography.titleMedium)
            }
        }
        MenuItem(L10n.tr("引用", "Quote"), QuoteMenuItemClick(onReply, menuOpen))
        if (isText) MenuItem(L10n.tr("复制", "Copy"), CopyMenuItemClick(clipboard, edited, secretPlainOf(secret), message, context, menuOpen))
        if (mine && isText) MenuItem(L10n.tr("编辑", "Edit")) { menuOpen.value = false; onEditMsg() }
        if (!isSecret) MenuItem(L10n.tr("转发", "Forward"), ForwardMenuItemClick(onForward, menuOpen))
        MenuItem(L10n.tr("多选", "Select"), MultiSelectMenuItemClick(onToggleSelect, menuOpen))
        if (!isSecret) MenuItem(L10n.tr("分享", "Share")) { menuOpen.value = false; onShare() }
        MenuItem(L10n.tr("收藏", "Star")) { menuOpen.value = false; onStar() }
        if (canManage) MenuItem(L10n.tr("置顶 / 取消置顶", "Pin / unpin"), PinMenuItemClick(onPin, menuOpen))
        if (isText) MenuItem(L10n.tr("翻译", "Translate"), TranslateMenuItemClick(onTranslate, menuOpen))
        onTranscribe?.let { MenuItem(L10n.tr("转文字", "Transcribe"), TranscribeMenuItemClick(it, menuOpen)) }
        onOpenComments?.let { DropdownMenuItem(text = { CommentCountLabel(commentCount)() }, onClick = CommentMenuItemClick(it, menuOpen)) }
        if (mine || canManage) MenuItem(L10n.tr("撤回", "Revoke"), RevokeMenuItemClick(onRevoke, menuOpen))
        MenuItem(L10n.tr("删除", "Delete"), DeleteMenuItemClick(onDelete, menuOpen))
        if (!mine) MenuItem(L10n.tr("举报", "Report"), ReportMenuItemClick(onReport, menuOpen))
    }
}

@Composable
private fun MenuItem(label: String, onClick: () -> Unit) = DropdownMenuItem(text = { Text(label) }, onClick = onClick)
