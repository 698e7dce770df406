/*
 * Saves the trimmed nickname to the IM profile, then reloads the self and nickname states and
 * shows a localized toast, holding the saving flag while it runs.
 */
package com.taltetro.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taltetro.app.core.L10n
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.UserInfo

suspend fun saveProfile(
    savingState: MutableState<Boolean>,
    nicknameState: MutableState<String>,
    context: Context,
    selfState: MutableState<UserInfo?>,
    langState: State<String>
) {
    savingState.value = true
    // With trimming, a nickname of "  Ann " is sent as "Ann", and nicknameState itself is not
    // changed here.
    runCatching { IM.updateSelfNickname(nicknameState.value.trim()) }
        .onSuccess {
            reload(selfState, nicknameState)
            Toast.makeText(context, L10n.t("saved", langState.value), Toast.LENGTH_SHORT).show()
        }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
    savingState.value = false
}
