/*
 * Click handler that toggles whether a group is listed in the public directory. It needs a loaded
 * group with an ID, then launches publishGroupDirectory in the given scope.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taltetro.app.data.BridgeApi
import io.openim.android.sdk.models.GroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupDirectoryPublishAction(
    private val groupInfo: GroupInfo?,
    private val scope: CoroutineScope,
    private val bridge: BridgeApi,
    private val imToken: String,
    private val myUserID: String,
    private val published: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // If the group info or its group ID is null, the tap does nothing.
        val gid = groupInfo?.groupID ?: return
        scope.launch {
            publishGroupDirectory(bridge, imToken, myUserID, gid, groupInfo, published, context)
        }
    }
}
