/*
 * Wraps the OpenIM SDK singleton as a Kotlin object, so the rest of the app reaches chat features
 * through suspend functions and flows. init configures the SDK and registers every listener; those
 * listeners copy connection changes into a StateFlow and push messages, conversation updates,
 * revocations, receipts, typing, presence and friend changes into SharedFlows. The flows receive
 * nothing until init has run. Each suspend function wraps one SDK callback call in
 * suspendCoroutine and resumes once with the result or an IllegalStateException. The create*
 * methods only build Message objects, which send or sendSilent then deliver.
 */
package com.taltetro.app.im

import android.app.Application
import android.content.Context
import android.net.Uri

import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n
import com.taltetro.app.core.Media
import com.taltetro.app.data.Net

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.enums.ViewType
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.listener.OnPutFileListener
import io.openim.android.sdk.listener.OnUserListener
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.ConversationReq
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.InitConfig
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.OfflinePushInfo
import io.openim.android.sdk.models.PutArgs
import io.openim.android.sdk.models.RevokedInfo
import io.openim.android.sdk.models.SearchResult
import io.openim.android.sdk.models.SetGroupMemberInfo
import io.openim.android.sdk.models.UserInfo
import io.openim.android.sdk.models.UserInfoReq
import io.openim.android.sdk.models.UsersOnlineStatus

import java.io.File
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/** OpenIM 全局接入层：连接状态、新消息 Flow、登录/拉取会话/历史、消息工厂、发送。 */
object IM {
    /**
     * SYNCING is entered only from the conversation listener and always returns to CONNECTED or
     * FAILED when sync ends. Kick-off is KickedOffline; token expiry and token invalidity are
     * TokenExpired, so Root can tell them from a connect error and log out.
     */
    private val _connState = MutableStateFlow(ConnState.IDLE)
    /**
     * Starts at IDLE. A StateFlow keeps only the newest state, so a collector that falls behind
     * may skip intermediate states such as CONNECTING.
     */
    val connState: StateFlow<ConnState> = _connState

    /**
     * Has no replay, so messages emitted while nobody collects are lost. Listeners use tryEmit,
     * which drops an event rather than block the SDK thread once 128 items wait for slow
     * collectors.
     */
    private val _newMessages = MutableSharedFlow<Message>(extraBufferCapacity = 128)
    /**
     * Read-only view; only the listeners inside init emit into it.
     */
    val newMessages: SharedFlow<Message> = _newMessages

    /** 会话变更。 */
    private val _conversationChanges = MutableSharedFlow<List<ConversationInfo>>(extraBufferCapacity = 16)
    /**
     * New and changed conversations both arrive here, so collectors cannot tell the two apart.
     */
    val conversationChanges: SharedFlow<List<ConversationInfo>> = _conversationChanges

    /** 消息撤回。 */
    private val _revoked = MutableSharedFlow<RevokedInfo>(extraBufferCapacity = 32)
    val revoked: SharedFlow<RevokedInfo> = _revoked

    /** 好友变更事件。 */
    private val _friendEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    /**
     * Carries no data: each item only signals that friend data changed and should be reloaded.
     */
    val friendEvents: SharedFlow<Unit> = _friendEvents

    /** 已读回执（C2C 单聊）。 */
    private val _readReceipts = MutableSharedFlow<List<C2CReadReceiptInfo>>(extraBufferCapacity = 32)
    /**
     * Each item is the whole list from one SDK callback, not one receipt.
     */
    val readReceipts: SharedFlow<List<C2CReadReceiptInfo>> = _readReceipts

    /** 对端输入状态。 */
    private val _inputStates = MutableSharedFlow<InputStateEvent>(extraBufferCapacity = 32)
    /**
     * Fed by the conversation listener, not the message listener.
     */
    val inputStates: SharedFlow<InputStateEvent> = _inputStates

    /** 用户在线状态变更。 */
    private val _userStatus = MutableSharedFlow<UsersOnlineStatus>(extraBufferCapacity = 64)
    val userStatus: SharedFlow<UsersOnlineStatus> = _userStatus

    /**
     * Resolved through getInstance on every access, so no SDK reference is kept in this object.
     */
    private val client: OpenIMClient get() = OpenIMClient.getInstance()

    /**
     * Must run before any other call here, because it initialises the SDK and installs all
     * listeners that feed the flows.
     */
    fun init(app: Application) {
        // Hands the Application to Net.
        Net.app = app
        // SDK data lives in an openim folder under internal storage; mkdirs is harmless when the
        // folder already exists.
        val dir = File(app.filesDir, "openim")
        dir.mkdirs()
        // The data path gets a trailing slash appended to the absolute path.
        val config = InitConfig(
            Config.IM_API,
            Config.IM_WS,
            dir.absolutePath + "/",
        )
        // Turns off SDK logging to standard output.
        config.isLogStandardOutput = false

        client.initSDK(app, config, object : OnConnListener {
            override fun onConnecting() { _connState.value = ConnState.CONNECTING }
            override fun onConnectSuccess() { _connState.value = ConnState.CONNECTED }
            // The error code and message are discarded; collectors see only FAILED.
            override fun onConnectFailed(code: Int, msg: String?) { _connState.value = ConnState.FAILED }
            override fun onKickedOffline() { _connState.value = ConnState.KickedOffline }
            override fun onUserTokenExpired() { _connState.value = ConnState.TokenExpired }
            override fun onUserTokenInvalid(errMsg: String?) { _connState.value = ConnState.TokenExpired }
        })

        // A null argument from any callback is skipped, so flows never carry null.
        client.messageManager.setAdvancedMsgListener(object : OnAdvanceMsgListener {
            override fun onRecvNewMessage(message: Message?) {
                // The result of tryEmit is ignored: if the buffer is full the message is silently
                // dropped.
                message?.let { _newMessages.tryEmit(it) }
            }
            override fun onNewRecvMessageRevoked(messageRevoked: RevokedInfo?) {
                messageRevoked?.let { _revoked.tryEmit(it) }
            }
            override fun onRecvC2CReadReceipt(readReceiptInfoList: MutableList<C2CReadReceiptInfo>?) {
                readReceiptInfoList?.let { _readReceipts.tryEmit(it) }
            }
        })

        client.conversationManager.setOnConversationListener(object : OnConversationListener {
            override fun onSyncServerStart(reinstalled: Boolean) { _connState.value = ConnState.SYNCING }
            override fun onSyncServerFinish(reinstalled: Boolean) { _connState.value = ConnState.CONNECTED }
            override fun onSyncServerFailed(reinstalled: Boolean) { _connState.value = ConnState.FAILED }
            // Progress is ignored, so SYNCING shows no percentage.
            override fun onSyncServerProgress(progress: Int) {}
            override fun onNewConversation(conversationList: MutableList<ConversationInfo>?) {
                conversationList?.let { _conversationChanges.tryEmit(it) }
            }
            override fun onConversationChanged(conversationList: MutableList<ConversationInfo>?) {
                conversationList?.let { _conversationChanges.tryEmit(it) }
            }
            // The total unread count is not forwarded; unread data reaches the app only through
            // changed conversations.
            override fun onTotalUnreadMessageCountChanged(totalUnreadCount: Int) {}
            override fun onInputStateChanged(conversationID: String?, userID: String?, focus: Boolean) {
                // Null IDs become empty strings, so every event still carries two non-null IDs and
                // the focus flag.
                _inputStates.tryEmit(InputStateEvent(conversationID ?: "", userID ?: "", focus))
            }
        })

        // 用户在线状态与资料变更。
        client.userInfoManager.setOnUserListener(object : OnUserListener {
            // Only status changes are forwarded; profile updates below are ignored.
            override fun onUserStatusChanged(users: UsersOnlineStatus?) {
                users?.let { _userStatus.tryEmit(it) }
            }
            override fun onSelfInfoUpdated(userInfo: UserInfo?) {}
            override fun onUserInfoChanged(userInfo: UserInfo?) {}
        })

        // 好友监听：任一好友变更都通知上层重拉好友列表。
        client.friendshipManager.setOnFriendshipListener(object : OnFriendshipListener {
            override fun onFriendAdded(userInfo: UserInfo?) { _friendEvents.tryEmit(Unit) }
            override fun onFriendInfoChanged(userInfo: UserInfo?) { _friendEvents.tryEmit(Unit) }
            override fun onFriendApplicationListAdded(list: MutableList<FriendApplicationInfo>?) { _friendEvents.tryEmit(Unit) }
            override fun onFriendDeleted(userID: String?) { _friendEvents.tryEmit(Unit) }
            override fun onFriendApplicationAccepted(userID: String?) { _friendEvents.tryEmit(Unit) }
            override fun onFriendApplicationRejected(receiveFriendApplication: FriendApplicationInfo?) { _friendEvents.tryEmit(Unit) }
            // Blacklist changes emit no friend event; blackList must be called to see them.
            override fun onBlackListAdded(users: MutableList<UserInfo>?) {}
            override fun onBlackListDeleted(userID: String?) {}
        })
    }

    /**
     * suspendCoroutine is not cancellable: cancelling the caller does not abort the SDK login, and
     * the coroutine waits for the callback. Connection states still arrive separately through
     * connState.
     */
    suspend fun login(userID: String, imToken: String): Unit = suspendCoroutine { cont ->
        client.login(object : OnBase<String?> {
            override fun onSuccess(data: String?) { cont.resume(Unit) }
            override fun onError(code: Int, error: String?) {
                cont.resumeWithException(IllegalStateException("OpenIM login $code $error"))
            }
        }, userID, imToken)
    }

    /** 登出 OpenIM SDK。 */
    suspend fun logout(): Unit = suspendCoroutine { cont ->
        client.logout(object : OnBase<String?> {
            override fun onSuccess(data: String?) { cont.resume(Unit) }
            // Failure carries the SDK code and text inside the exception message.
            override fun onError(code: Int, error: String?) {
                cont.resumeWithException(IllegalStateException("OpenIM logout $code $error"))
            }
        })
    }

    /**
     * offset and count pass straight to getConversationListSplit; with the defaults one call
     * returns the first 100 entries at most.
     */
    suspend fun conversations(offset: Long = 0, count: Long = 100): List<ConversationInfo> =
        suspendCoroutine { cont ->
            client.conversationManager.getConversationListSplit(ConversationsListener(cont), offset, count)
        }

    /**
     * Always requests ViewType.History; startMsg and count pass through unchanged.
     */
    suspend fun history(conversationID: String, startMsg: Message? = null, count: Int = 50): AdvancedMessage =
        suspendCoroutine { cont ->
            client.messageManager.getAdvancedHistoryMessageList(HistoryListener(cont), conversationID, startMsg, count, ViewType.History)
        }

    /**
     * Only builds the message; nothing is sent until send or sendSilent.
     */
    fun createText(text: String): Message = client.messageManager.createTextMessage(text)

    /** 创建自定义消息。 */
    fun createCustom(data: String, extension: String = "", description: String = ""): Message =
        client.messageManager.createCustomMessage(data, extension, description)

    /**
     * The offline push text is computed from the message before sending. recvID and groupID may be
     * null, and both pass through unchanged.
     */
    suspend fun send(message: Message, recvID: String?, groupID: String?): Message =
        suspendCoroutine { cont ->
            client.messageManager.sendMessage(IMSendCallback(cont, message), message, recvID, groupID, offlinePushFor(message))
        }

    /**
     * 上报 FCM 注册 token 给 OpenIM 服务器。
     *
     * @param expireTimeMs 过期时间（毫秒时间戳）。
     */
    suspend fun updateFcmToken(token: String, expireTimeMs: Long): Unit = suspendCoroutine { cont ->
        client.updateFcmToken(object : OnBase<String?> {
            // The SDK returns a string on success, but only Unit is returned here.
            override fun onSuccess(data: String?) { cont.resume(Unit) }
            override fun onError(code: Int, error: String?) {
                cont.resumeWithException(IllegalStateException("updateFcmToken $code $error"))
            }
        }, token, expireTimeMs)
    }

    /** 按消息类型生成离线推送文案 */
    private fun offlinePushFor(message: Message): OfflinePushInfo {
        // The push description depends on contentType. Example: a 101 message with 200 characters
        // of text gets its first 80; a 114 message with no quote text gets the localized Quote
        // placeholder.
        val desc = when (message.contentType) {
            // 引用（114）：取 quoteElem.text。
            114 -> message.quoteElem?.text?.take(80) ?: L10n.tr("[引用]", "[Quote]")
            // 自定义消息：密聊用占位文案，其余为"新消息"。
            110 -> {
                val raw = message.customElem?.data ?: ""
                // Empty or non-JSON data makes the JSONObject constructor throw. runCatching turns
                // that into false, so such messages get the generic "New message" text. Only an
                // exact taltetroType of "secret" hides the content behind the secret-message
                // placeholder.
                val isSecret = runCatching { JSONObject(raw).optString("taltetroType") == "secret" }.getOrDefault(false)
                if (isSecret) L10n.tr("[密聊消息]", "[Secret message]") else L10n.tr("新消息", "New message")
            }
            // take(80) shortens only text longer than 80 characters; missing content falls back to
            // the generic text.
            101 -> message.textElem?.content?.take(80) ?: L10n.tr("新消息", "New message")
            // Media types never put their content in the push; only a fixed label is sent.
            102 -> L10n.tr("[图片]", "[Photo]")
            103 -> L10n.tr("[语音]", "[Voice]")
            104 -> L10n.tr("[视频]", "[Video]")
            105 -> L10n.tr("[文件]", "[File]")
            else -> L10n.tr("新消息", "New message")
        }
        // Title, iOS sound and badge flag are the same for every message type; only desc varies.
        return OfflinePushInfo().apply {
            title = "TalteTro"
            this.desc = desc
            iOSPushSound = "default"
            iOSBadgeCount = true
        }
    }

    /** 标记会话已读（清未读） */
    fun markRead(conversationID: String) {
        // Fire-and-forget: both callbacks are empty, so failures are swallowed and the caller is
        // never told.
        client.messageManager.markConversationMessageAsRead(conversationID, object : OnBase<String?> {
            override fun onSuccess(data: String?) {}
            override fun onError(code: Int, error: String?) {}
        })
    }

    // —— 消息工厂 ——
    fun createImage(path: String): Message = client.messageManager.createImageMessageFromFullPath(path)
    /**
     * Duration is passed on unchanged in the unit its name gives.
     */
    fun createSound(path: String, durationSec: Long): Message = client.messageManager.createSoundMessageFromFullPath(path, durationSec)
    fun createVideo(path: String, type: String, durationSec: Long, snapshotPath: String): Message =
        client.messageManager.createVideoMessageFromFullPath(path, type, durationSec, snapshotPath)
    /**
     * fileName is passed separately, so the name shown can differ from the file on disk.
     */
    fun createFile(path: String, fileName: String): Message = client.messageManager.createFileMessageFromFullPath(path, fileName)

    /** 撤回消息 */
    suspend fun revoke(conversationID: String, clientMsgID: String): Unit = suspendCoroutine { cont ->
        client.messageManager.revokeMessageV2(RevokeListener(cont), conversationID, clientMsgID)
    }

    /** 删除消息（本地+服务端） */
    suspend fun deleteMessage(conversationID: String, clientMsgID: String): Unit = suspendCoroutine { cont ->
        client.messageManager.deleteMessageFromLocalAndSvr(conversationID, clientMsgID, DeleteMessageListener(cont))
    }

    // —— 好友 ——
    suspend fun friendList(): List<UserInfo> = suspendCoroutine { cont ->
        client.friendshipManager.getFriendList(FriendListListener(cont))
    }

    /**
     * Returns the applications this user has received.
     */
    suspend fun friendApplications(): List<FriendApplicationInfo> = suspendCoroutine { cont ->
        client.friendshipManager.getRecvFriendApplicationList(FriendApplicationsListener(cont))
    }

    /**
     * reqMessage travels with the request unchanged.
     */
    suspend fun addFriend(userID: String, reqMessage: String): Unit = suspendCoroutine { cont ->
        client.friendshipManager.addFriend(AddFriendListener(cont), userID, reqMessage)
    }

    /**
     * Always accepts with an empty handle message; the same holds for refuseFriend.
     */
    suspend fun acceptFriend(userID: String): Unit = suspendCoroutine { cont ->
        client.friendshipManager.acceptFriendApplication(AcceptFriendListener(cont), userID, "")
    }

    suspend fun refuseFriend(userID: String): Unit = suspendCoroutine { cont ->
        client.friendshipManager.refuseFriendApplication(RefuseFriendListener(cont), userID, "")
    }

    // —— 用户信息 ——
    suspend fun selfInfo(): UserInfo = suspendCoroutine { cont ->
        client.userInfoManager.getSelfUserInfo(IMSelfInfoCallback(cont))
    }

    /**
     * Only non-null arguments are copied into the request; with both null an empty UserInfoReq is
     * sent.
     */
    suspend fun setSelfInfo(nickname: String? = null, faceURL: String? = null): Unit = suspendCoroutine { cont ->
        val req = UserInfoReq()
        nickname?.let { req.nickname = it }
        faceURL?.let { req.faceURL = it }
        client.userInfoManager.setSelfInfo(IMSetSelfInfoCallback(cont), req)
    }

    /**
     * Updates the nickname alone; faceURL stays null and is not written.
     */
    suspend fun updateSelfNickname(nickname: String) = setSelfInfo(nickname = nickname)
    suspend fun updateSelfAvatar(url: String) = setSelfInfo(faceURL = url)

    /** 头像：压缩所选图片后上传，返回 url。 */
    suspend fun uploadAvatarBytes(ctx: Context, uri: Uri): String {
        // The compressed file is uploaded under a millisecond timestamp name such as
        // avatar_<millis>.jpg, so two uploads in the same millisecond share a name.
        val file = Media.compressImage(ctx, uri)
        return uploadFile(file.absolutePath, "avatar_${System.currentTimeMillis()}.jpg")
    }

    /**
     * sessionType passes through unchanged to select the kind of conversation for sourceID.
     */
    suspend fun oneConversation(sourceID: String, sessionType: Int): ConversationInfo = suspendCoroutine { cont ->
        client.conversationManager.getOneConversation(OneConversationListener(cont), sourceID, sessionType)
    }

    /**
     * All IDs go in one request; the result is whatever list the listener delivers.
     */
    suspend fun groupsInfo(groupIDs: List<String>): List<GroupInfo> = suspendCoroutine { cont ->
        client.groupManager.getGroupsInfo(GroupsInfoListener(cont), groupIDs)
    }

    /** 群成员列表。 */
    suspend fun groupMembers(groupID: String, offset: Int = 0, count: Int = 500): List<GroupMembersInfo> =
        suspendCoroutine { cont ->
            client.groupManager.getGroupMemberList(GroupMembersListener(cont), groupID, 0, offset, count)
        }

    /** 修改群公告 notification */
    suspend fun setGroupNotification(groupID: String, text: String): Unit = suspendCoroutine { cont ->
        val info = GroupInfo().apply {
            // Only groupID and notification are set on a fresh GroupInfo; other fields stay at
            // their defaults.
            this.groupID = groupID
            notification = text
        }
        // The whole request resolves through IMSetGroupNotificationCallback.
        client.groupManager.setGroupInfo(info, IMSetGroupNotificationCallback(cont))
    }

    /** 建群（type=2 工作群） */
    suspend fun createGroup(name: String, ownerID: String, memberIDs: List<String>): GroupInfo =
        suspendCoroutine { cont ->
            val info = GroupInfo().apply {
                groupName = name
                groupType = 2
            }
            // memberIDs fill the first list and the second list is always empty; ownerID is passed
            // separately.
            client.groupManager.createGroup(memberIDs, emptyList(), info, ownerID,
                CreateGroupListener(cont))
        }

    // —— 会话操作 ——
    private suspend fun setConversationReq(conversationID: String, fill: ConversationReq.() -> Unit) =
        suspendCoroutine<Unit> { cont ->
            val req = ConversationReq().apply(fill)
            // Builds the request by running fill on a fresh ConversationReq, so callers set only
            // the fields they change.
            client.conversationManager.setConversation(IMSetConversationReqCallback(cont), conversationID, req)
        }

    /**
     * Sends only isPinned through the shared request builder.
     */
    suspend fun pinConversation(conversationID: String, pinned: Boolean) =
        setConversationReq(conversationID) { isPinned = pinned }
    /**
     * muted maps to recvMsgOpt 2, unmuted to 0; no other value is produced here.
     */
    suspend fun muteConversation(conversationID: String, muted: Boolean) =
        setConversationReq(conversationID) { recvMsgOpt = if (muted) 2 else 0 }
    /**
     * Deletes the conversation together with all its messages in one SDK call.
     */
    suspend fun deleteConversation(conversationID: String) = suspendCoroutine<Unit> { cont ->
        client.conversationManager.deleteConversationAndDeleteAllMsg(DeleteConversationListener(cont), conversationID)
    }

    /**
     * Shared OnBase adapter: success resumes with Unit; failure throws with the localized action
     * label first. Example: a failed kick with code 1004 and error x gives "Remove 1004 x" in
     * English.
     */
    private fun strBase(cont: Continuation<Unit>, what: String) = object : OnBase<String?> {
        override fun onSuccess(data: String?) { cont.resume(Unit) }
        override fun onError(code: Int, error: String?) {
            cont.resumeWithException(IllegalStateException("$what $code $error"))
        }
    }

    // —— 群成员 / 群管理 ——
    suspend fun inviteToGroup(groupID: String, userIDs: List<String>): Unit = suspendCoroutine { cont ->
        client.groupManager.inviteUserToGroup(strBase(cont, L10n.tr("邀请", "Invite")), groupID, userIDs, "")
    }
    /**
     * Wraps the single userID in a one-element list and sends an empty reason.
     */
    suspend fun kickMember(groupID: String, userID: String): Unit = suspendCoroutine { cont ->
        client.groupManager.kickGroupMember(strBase(cont, L10n.tr("移出", "Remove")), groupID, listOf(userID), "")
    }
    /**
     * seconds passes through unchanged; cancelMutedGroupMember below relies on 0.
     */
    suspend fun muteMember(groupID: String, userID: String, seconds: Long): Unit = suspendCoroutine { cont ->
        client.groupManager.changeGroupMemberMute(strBase(cont, L10n.tr("禁言", "Mute")), groupID, userID, seconds)
    }
    /**
     * roleLevel is copied as given; no range check happens here.
     */
    suspend fun setMemberRole(groupID: String, userID: String, roleLevel: Int): Unit = suspendCoroutine { cont ->
        val req = SetGroupMemberInfo().apply {
            this.groupID = groupID
            this.userID = userID
            this.roleLevel = roleLevel
        }
        client.groupManager.setGroupMemberInfo(req, strBase(cont, L10n.tr("设置角色", "Set role")))
    }
    /**
     * Aliases for the methods above. Note that muteGroupMember takes seconds before userID, the
     * reverse of muteMember.
     */
    suspend fun setGroupMemberRole(groupID: String, userID: String, roleLevel: Int) = setMemberRole(groupID, userID, roleLevel)
    suspend fun muteGroupMember(groupID: String, seconds: Long, userID: String) = muteMember(groupID, userID, seconds)
    // 时长 0 即解除禁言。
    suspend fun cancelMutedGroupMember(groupID: String, userID: String) = muteMember(groupID, userID, 0L)
    /**
     * Alias; the work happens in transferOwner.
     */
    suspend fun transferGroupOwner(groupID: String, newOwnerID: String) = transferOwner(groupID, newOwnerID)
    suspend fun transferOwner(groupID: String, newOwnerID: String): Unit = suspendCoroutine { cont ->
        client.groupManager.transferGroupOwner(strBase(cont, L10n.tr("转让群主", "Transfer ownership")), groupID, newOwnerID)
    }
    /**
     * Goes through strBase, so failure throws with the localized Dismiss group label.
     */
    suspend fun dismissGroup(groupID: String): Unit = suspendCoroutine { cont ->
        client.groupManager.dismissGroup(strBase(cont, L10n.tr("解散群", "Dismiss group")), groupID)
    }
    /**
     * Leaves the group through strBase; failure throws with the localized Quit group label.
     */
    suspend fun quitGroup(groupID: String): Unit = suspendCoroutine { cont ->
        client.groupManager.quitGroup(strBase(cont, L10n.tr("退群", "Quit group")), groupID)
    }
    // joinSource 3 = 搜索入群。
    suspend fun joinGroup(groupID: String, reqMsg: String = ""): Unit = suspendCoroutine { cont ->
        client.groupManager.joinGroup(strBase(cont, L10n.tr("加入群", "Join group")), groupID, reqMsg, 3)
    }

    // —— 转发 / 引用 / 输入状态 ——
    fun createForward(msg: Message): Message = client.messageManager.createForwardMessage(msg)
    /**
     * text becomes the new message body; quoted is the message being replied to.
     */
    fun createQuote(text: String, quoted: Message): Message = client.messageManager.createQuoteMessage(text, quoted)
    /**
     * Fire-and-forget like markRead: errors are swallowed.
     */
    fun changeInputStates(conversationID: String, focus: Boolean) {
        client.conversationManager.changeInputStates(object : OnBase<String?> {
            override fun onSuccess(data: String?) {}
            override fun onError(code: Int, error: String?) {}
        }, conversationID, focus)
    }

    // —— 拉黑 ——
    suspend fun blackAdd(userID: String): Unit = suspendCoroutine { cont ->
        client.friendshipManager.addBlacklist(strBase(cont, L10n.tr("拉黑", "Block")), userID)
    }
    /**
     * unblockUser below is an alias for this call.
     */
    suspend fun blackRemove(userID: String): Unit = suspendCoroutine { cont ->
        client.friendshipManager.removeBlacklist(strBase(cont, L10n.tr("解除拉黑", "Unblock")), userID)
    }
    suspend fun unblockUser(userID: String) = blackRemove(userID)
    /**
     * Returns whatever list BlackListListener delivers.
     */
    suspend fun blackList(): List<UserInfo> = suspendCoroutine { cont ->
        client.friendshipManager.getBlacklist(BlackListListener(cont))
    }

    // —— 在线状态订阅 ——
    suspend fun onlineSubscribe(userIDs: List<String>): List<UsersOnlineStatus> = suspendCoroutine { cont ->
        client.userInfoManager.subscribeUsersOnlineStatus(OnlineSubscribeListener(cont), userIDs)
    }
    /**
     * Resolves to Unit through strBase.
     */
    suspend fun onlineUnsubscribe(userIDs: List<String>): Unit = suspendCoroutine { cont ->
        client.userInfoManager.unsubscribeOnlineUsersStatus(strBase(cont, L10n.tr("退订在线状态", "Unsubscribe online status")), userIDs)
    }
    /**
     * Queries current status without subscribing to later changes.
     */
    suspend fun onlineQuery(userIDs: List<String>): List<UsersOnlineStatus> = suspendCoroutine { cont ->
        client.userInfoManager.getUserStatus(OnlineQueryListener(cont), userIDs)
    }

    // —— 草稿 ——
    suspend fun setDraft(conversationID: String, draftText: String): Unit = suspendCoroutine { cont ->
        client.conversationManager.setConversationDraft(
            strBase(cont, L10n.tr("保存草稿", "Save draft")), conversationID, draftText)
    }

    // —— 消息搜索 / 按日期跳转 ——
    suspend fun searchMessages(
        conversationID: String = "",
        keyword: String = "",
        types: List<Int> = emptyList(),
        timePositionSec: Int = 0,
        timePeriodSec: Int = 0,
        page: Int = 1,
        count: Int = 50,
    ): SearchResult = suspendCoroutine { cont ->
        client.messageManager.searchLocalMessages(SearchMessagesListener(cont), conversationID, if (keyword.isEmpty()) emptyList() else listOf(keyword), 0, emptyList(),
            types, timePositionSec, timePeriodSec, page, count)
    }

    /** 按日期跳转：取该日 0 点起一天内消息，时间正序返回。 */
    suspend fun jumpToDate(conversationID: String, dateMs: Long, count: Int = 50): List<Message> {
        // Calendar uses the device's default time zone, so the day runs from local midnight.
        val cal = Calendar.getInstance().apply {
            timeInMillis = dateMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // 搜索时间点取当日结束，向前回溯一天
        val positionSec = ((cal.timeInMillis + 86400000) / 1000).toInt()
        // Position is the end of that day and the 86400-second period reaches back to midnight.
        // Example: midnight at 1,000,000,000,000 ms gives position 1,000,086,400 s. Only page 1 is
        // requested, so at most count matches come back.
        val r = searchMessages(conversationID, timePositionSec = positionSec, timePeriodSec = 86400, count = count)
        // Null item or message lists become empty; messages from all result items merge into one
        // list ordered by sendTime, oldest first.
        return (r.searchResultItems ?: emptyList()).flatMap { it.messageList ?: emptyList() }
            .sortedBy { it.sendTime }
    }

    /** 群配置写入群的 ex 字段。 */
    suspend fun setGroupEx(groupID: String, ex: String): Unit = suspendCoroutine { cont ->
        val info = GroupInfo().apply {
            // Only groupID and ex are set, so the call writes the group's ex field with the given
            // string.
            this.groupID = groupID
            this.ex = ex
        }
        client.groupManager.setGroupInfo(info, strBase(cont, L10n.tr("修改群配置", "Update group config")))
    }

    /** 静默发送：携带 {"silent":true}，离线推送为空。 */
    suspend fun sendSilent(message: Message, recvID: String, groupID: String): Message =
        suspendCoroutine { cont ->
            message.ex = "{\"silent\":true}"
            // Any existing ex on the message is replaced by the silent marker. Unlike send, recvID
            // and groupID are non-null here.
            val offline = OfflinePushInfo().apply { title = ""; desc = "" }
            client.messageManager.sendMessage(IMSendSilentCallback(cont, message), message, recvID, groupID, offline)
        }

    /** 通用文件上传，返回 url。 */
    suspend fun uploadFile(path: String, name: String): String = suspendCoroutine { cont ->
        // 上传回调与进度监听共用，只允许恢复一次
        val done = AtomicBoolean()
        // The two progress callbacks are ignored; only complete matters.
        val listener = object : OnPutFileListener {
            override fun open(size: Long) {}
            override fun part(partSize: Long, uploaded: Long, size: Long) {}
            // Whichever of complete or onSuccess fires first resumes the coroutine, and the done
            // flag turns the other into a no-op. A second resume would throw
            // IllegalStateException. If complete comes first, its url is the result; onSuccess
            // reads the url out of its {"url": ...} payload. A null url yields an empty string.
            override fun complete(size: Long, url: String?, type: Int) {
                if (!done.get()) { done.set(true); cont.resume(url ?: "") }
            }
        }
        // This callback shares the same done flag and continuation as the listener, so only one of
        // them may resume.
        val base = IMUploadFileCallback(done, cont)
        // name sets the stored file name; path points to the local file.
        val args = PutArgs(path).apply { this.name = name }
        client.uploadFile(base, listener, args)
    }
}
