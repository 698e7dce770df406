/*
 * Toggles the group's invite link. When a link is held in state, it revokes that link through the
 * bridge and clears the state. Otherwise it creates a link, stores it and copies it to the
 * clipboard. Both paths run on the given coroutine scope and report success or failure with a
 * short toast.
 */
package com.taltetro.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import io.openim.android.sdk.models.GroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InviteLinkAction(
    private val groupInfo: GroupInfo?,
    private val scope: CoroutineScope,
    private val inviteLinkState: MutableState<String>,
    private val bridge: BridgeApi,
    private val imToken: String,
    private val myUserID: String,
    private val context: Context,
) : () -> Unit {
    /**
     * Each call does one step, so a second tap after creating a link revokes the link just made.
     */
    override fun invoke() {
        // Without group info nothing happens and no coroutine is launched.
        val gid = groupInfo?.groupID ?: return; scope.launch {
            // Whitespace-only state counts as no link, so this takes the create path.
            if (inviteLinkState.value.isNotBlank()) {
                // 已有链接 → 撤销（旧链接立即失效）
                runCatching { bridge.inviteRevoke(imToken, myUserID, gid) }
                    .onSuccess { inviteLinkState.value = ""; Toast.makeText(context, L10n.tr("已撤销，旧链接立即失效", "Revoked; the old link is now invalid"), Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(context, "撤销失败: ${it.message}", Toast.LENGTH_SHORT).show() }
            } else {
                // 没有链接 → to generate and copy
                runCatching { bridge.inviteCreate(imToken, myUserID, gid) }
                    .onSuccess { inviteLinkState.value = it.link; val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cm.setPrimaryClip(ClipData.newPlainText("invite", it.link)); Toast.makeText(context, L10n.tr("链接已生成并复制", "Link generated & copied"), Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(context, "生成失败: ${it.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
