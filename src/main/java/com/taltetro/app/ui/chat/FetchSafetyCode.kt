/*
 * Asks the view model for a safety code. A non-null result is stored in safetyCodeText for
 * display, and a null result shows a short localized toast instead.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n

internal suspend fun fetchSafetyCode(
    vm: ChatViewModel,
    context: Context,
    safetyCodeText: MutableState<String?>,
) {
    val code = vm.safetyCode()
    // A null code is treated as the other side having published no public key, as the toast text
    // states.
    if (code == null) {
        Toast.makeText(
            context,
            L10n.tr("对方还未开通密聊（未发布公钥）", "They haven't enabled secret chat (no public key)"),
            Toast.LENGTH_SHORT,
        ).show()
    } else {
        safetyCodeText.value = code
    }
}
