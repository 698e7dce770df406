package com.taltetro.app.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import kotlinx.coroutines.launch

/** Invite link dialog: shows the group behind [code] and joins it; [onDone] gets the group ID. */
@Composable
fun JoinInviteDialog(code: String, token: String, me: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val bridge = remember { BridgeApi() }
    var info by remember { mutableStateOf<BridgeApi.DirectoryItem?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var joining by remember { mutableStateOf(false) }
    LaunchedEffect(code) {
        runCatching { bridge.inviteResolve(token, me, code) }
            .onSuccess { info = it }
            .onFailure { error = L10n.tr("邀请链接无效或已撤销: ${it.message}", "Invalid or revoked invite: ${it.message}") }
    }
    val group = info
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L10n.tr("加入群聊", "Join group")) },
        text = {
            Text(error ?: if (group == null) L10n.tr("正在读取邀请…", "Loading invite…")
                else group.name + "\n" + L10n.tr("${group.memberCount} 位成员", "${group.memberCount} members"))
        },
        confirmButton = {
            TextButton(enabled = group != null && !joining, onClick = {
                joining = true
                scope.launch {
                    runCatching { bridge.inviteJoin(token, me, code) }
                        .onSuccess { onDone(it) }
                        .onFailure { error = L10n.tr("加入失败: ${it.message}", "Join failed: ${it.message}") }
                    joining = false
                }
            }) { Text(if (joining) "…" else L10n.tr("加入", "Join")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L10n.tr("取消", "Cancel")) } },
    )
}
