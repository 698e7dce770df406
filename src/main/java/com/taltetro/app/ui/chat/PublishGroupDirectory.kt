/*
 * Toggles a group's public directory listing through the bridge and mirrors the result in local
 * state. The published flag picks the call: unpublish if it is set, otherwise publish with the
 * group's introduction, or an empty string if there is none.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import io.openim.android.sdk.models.GroupInfo

internal suspend fun publishGroupDirectory(
    bridge: BridgeApi,
    imToken: String,
    myUserID: String,
    gid: String,
    groupInfo: GroupInfo?,
    published: MutableState<Boolean>,
    context: Context,
) {
    runCatching {
        if (published.value) {
            bridge.directoryUnpublish(imToken, myUserID, gid)
        } else {
            bridge.directoryPublish(imToken, myUserID, gid, groupInfo?.introduction.orEmpty())
        }
    }.onSuccess {
        // The flag flips only after the call succeeds, so a failure leaves it unchanged. The toast
        // then reads the new value to choose its message.
        published.value = !published.value
        Toast.makeText(context, if (published.value) L10n.tr("已发布到公开目录", "Published to the public directory") else L10n.tr("已从公开目录移除", "Removed from public directory"), Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "操作失败: ${it.message}", Toast.LENGTH_SHORT).show()
    }
}
