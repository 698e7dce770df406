/*
 * Runs the Join button's click handler. It marks the group as joining, calls IM.joinGroup in a
 * coroutine, and then shows a toast or calls onJoined depending on the outcome. It clears the
 * joining marker at the end.
 */
package com.taltetro.app.ui.conversations

import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM

import kotlinx.coroutines.launch

class DiscoverDialogJoinAction(
    private val item: com.taltetro.app.data.BridgeApi.DirectoryItem,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val joiningState: androidx.compose.runtime.MutableState<String>,
    private val onJoined: (String) -> Unit,
    private val context: android.content.Context,
) : Function0<Unit> {
    override fun invoke() {
        // This is set before launching so the label can switch to "…" right away. Only one group
        // ID is held, so a second click on another item replaces it.
        joiningState.value = item.groupID
        scope.launch {
            runCatching { IM.joinGroup(item.groupID) }
                .onSuccess {
                    // needVerification 2 lets anyone in at once; any other level only files an
                    // application, so the group is opened only when joined.
                    val joined = item.needVerification == 2
                    toast(context, if (joined) L10n.tr("已加入群聊", "Joined the group") else L10n.tr("已申请加入", "Application sent"))
                    if (joined) onJoined(item.groupID)
                }
                .onFailure { e ->
                    val msg = e.message ?: ""
                    // 已在群 / 已存在 → 视为已加入
                    if (msg.contains("exist") || msg.contains("已在") || msg.contains("1205")) {
                        onJoined(item.groupID)
                    } else {
                        toast(context, L10n.tr("加入失败: $msg", "Join failed: $msg"))
                    }
                }
            // This runs after both the success and failure branches, so the label goes back to
            // "Join" either way.
            joiningState.value = ""
        }
    }
}
