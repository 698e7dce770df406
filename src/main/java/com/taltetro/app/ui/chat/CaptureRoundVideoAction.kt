/*
 * Closes the attachment menu, creates a timestamped MP4 path in the app cache, wraps it in a
 * FileProvider content URI and hands that URI to the capture launcher. Any exception along the way
 * becomes a short toast carrying its message.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal class CaptureRoundVideoAction(
    private val attachOpen: MutableState<Boolean>,
    private val context: Context,
    private val captureRoundVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    private val roundCapFile: MutableState<File?>,
) : (() -> Unit) {
    override fun invoke() {
        attachOpen.value = false
        runCatching {
            // The millisecond timestamp gives each attempt its own file name, and the File is
            // published to roundCapFile before the launch.
            val f = File(context.cacheDir, "roundcap_${System.currentTimeMillis()}.mp4").also { roundCapFile.value = it }
            val uri = FileProvider.getUriForFile(context, "com.taltetro.app.fileprovider", f)
            captureRoundVideo.launch(uri)
        }.onFailure { e -> Toast.makeText(context, "无法启动相机: ${e.message}", Toast.LENGTH_SHORT).show() }
    }
}
