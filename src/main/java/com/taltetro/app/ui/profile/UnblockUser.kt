package com.taltetro.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.UserInfo

suspend fun unblockUser(
    u: UserInfo,
    list: List<UserInfo>,
    blocked: MutableState<List<UserInfo>?>,
    context: Context
) {
    // A null userID returns without calling the server, changing the list or showing a toast.
    val uid = u.userID ?: return
    runCatching { IM.unblockUser(uid) }.onSuccess {
        // Filtered from the current list, so a user unblocked meanwhile stays off it; only after the
        // server call succeeds.
        blocked.value = (blocked.value ?: list).filter { it.userID != u.userID }
        Toast.makeText(context, L10n.tr("已解除拉黑", "Unblocked"), Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
}
