/*
 * Uploads the image at the given Uri and sets the returned URL as the user's avatar. It then
 * reloads the self and nickname states and shows a toast with the outcome.
 */
package com.taltetro.app.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.UserInfo

suspend fun pickAvatar(uploading: MutableState<Boolean>, context: Context, uri: Uri, selfState: MutableState<UserInfo?>, nicknameState: MutableState<String>) {
    uploading.value = true
    // Compression, upload and profile update share one failure path. If the update fails, the
    // file is already uploaded.
    runCatching {
        val url = IM.uploadAvatarBytes(context, uri)
        IM.updateSelfAvatar(url)
    }.onSuccess {
        reload(selfState, nicknameState)
        Toast.makeText(context, L10n.tr("头像已更新", "Avatar updated"), Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, L10n.tr("上传失败: ${it.message}", "Upload failed: ${it.message}"), Toast.LENGTH_SHORT).show()
    }
    // This line runs after either branch because runCatching turns any thrown error into a failure
    // result, so the uploading flag is cleared on success and on failure.
    uploading.value = false
}
