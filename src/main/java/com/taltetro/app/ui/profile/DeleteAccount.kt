package com.taltetro.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi

/**
 * Delete my account and log out; on failure the deleting flag is cleared
 * and the error is shown.
 */
internal suspend fun deleteAccountAndLogout(
    bridge: BridgeApi,
    imToken: String,
    userID: String,
    onLogout: () -> Unit,
    context: Context,
    deletingState: MutableState<Boolean>
) {
    runCatching { bridge.deleteAccount(imToken, userID) }
        .onSuccess { onLogout() }
        .onFailure {
            // The flag is cleared only on failure. On success it stays set while onLogout takes
            // over.
            deletingState.value = false
            // A null message is interpolated as the text "null".
            Toast.makeText(context, L10n.tr("注销失败: ${it.message}", "Delete failed: ${it.message}"), Toast.LENGTH_SHORT).show()
        }
}
