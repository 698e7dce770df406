package com.taltetro.app.ui.conversations

import android.widget.Toast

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
        // This marks the group as joining, so its label shows an ellipsis until the coroutine
        // ends.
        joiningState.value = item.groupID
        scope.launch {
            // A null error message becomes empty, matches none of the checks, and so shows the
            // failure toast.
            runCatching { IM.joinGroup(item.groupID) }
                .onSuccess { onJoined(item.groupID) }
                .onFailure { e ->
                    val msg = e.message ?: ""
                    // 已在群 / 已存在 → 视为已加入
                    if (msg.contains("exist") || msg.contains("已在") || msg.contains("1205")) {
                        onJoined(item.groupID)
                    } else {
                        Toast.makeText(context, "加入失败: $msg", Toast.LENGTH_SHORT).show()
                    }
                }
            // The marker is reset after success and after failure alike, because runCatching keeps
            // an exception from skipping this line.
            joiningState.value = ""
        }
    }
}
