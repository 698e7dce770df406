package com.taltetro.app.ui.chat
import com.taltetro.app.data.BridgeApi
// TEMPORARY compile check only — delete.
suspend fun BridgeApi.commentsList(imToken: String, myUserID: String, groupID: String, clientMsgID: String): List<BridgeApi.MomentComment> = TODO()
suspend fun BridgeApi.commentsAdd(imToken: String, myUserID: String, groupID: String, clientMsgID: String, text: String): List<BridgeApi.MomentComment> = TODO()
suspend fun BridgeApi.commentsCount(imToken: String, myUserID: String, groupID: String, clientMsgIDs: List<String>): Map<String, Int> = TODO()
