/*
 * Hosts the app's Compose UI in one activity and routes the user between a login screen and the
 * main flow. Links opened with the activity are parsed into DeepLinks.pending, which Root reads
 * once after login and then polls to show join or add-friend dialogs. When AuthViewModel reports a
 * login, Root loads the stored Credentials, binds calls, starts the keep-alive service and push,
 * sends a presence heartbeat, and logs out if the IM connection reports a kick or an expired
 * token. MainFlow keeps the selected tab and the open conversation, and shows a chat screen in
 * place of the tabs while a conversation is open.
 */
package com.taltetro.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.taltetro.app.call.CallManager
import com.taltetro.app.core.AppState
import com.taltetro.app.core.Credentials
import com.taltetro.app.core.DeepLink
import com.taltetro.app.core.DeepLinks
import com.taltetro.app.core.FcmPush
import com.taltetro.app.core.KeepAliveService
import com.taltetro.app.core.L10n
import com.taltetro.app.core.NotifyGuide
import com.taltetro.app.core.Session
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.ConnState
import com.taltetro.app.im.IM
import com.taltetro.app.ui.auth.AuthViewModel
import com.taltetro.app.ui.chat.ChatScreen
import com.taltetro.app.ui.chat.ChatViewModel
import com.taltetro.app.ui.contacts.ContactsScreen
import com.taltetro.app.ui.contacts.ContactsViewModel
import com.taltetro.app.ui.conversations.ConversationsScreen
import com.taltetro.app.ui.conversations.ConversationsViewModel
import com.taltetro.app.ui.moments.MomentsScreen
import com.taltetro.app.ui.moments.MomentsViewModel
import com.taltetro.app.ui.profile.ProfileScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The one activity: shows Root and hands the links it is opened with to DeepLinks. */
class MainActivity : ComponentActivity() {
    /**
     * The launch link is stored before setContent, so it is already waiting when Root first reads
     * DeepLinks after login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without a parsable link leaves pending untouched, so an earlier link that has
        // not been taken yet is kept.
        DeepLinks.parse(intent?.data)?.let { DeepLinks.pending = it }
        setContent(content = MainActivityContent.themedContent)
    }

    // launchMode singleTask: a link opened while the app runs arrives here; Root polls pending.
    override fun onNewIntent(intent: Intent) {
        // A newer link replaces any pending one that Root has not taken yet.
        super.onNewIntent(intent)
        DeepLinks.parse(intent.data)?.let { DeepLinks.pending = it }
    }

    // Notifications are shown only while no screen of the app is visible.
    override fun onStart() { super.onStart(); AppState.inForeground = true }
    override fun onStop() { super.onStop(); AppState.inForeground = false }
}

/** Ends the IM session, the keep-alive service and the stored session, then shows the login screen. */
private suspend fun rootLogout(context: Context, authVm: AuthViewModel, cred: MutableState<Credentials?>) {
    // A kicked or expired session may refuse the IM logout; the local logout goes on regardless.
    runCatching { IM.logout() }
    KeepAliveService.stop(context)
    Session(context).clear()
    authVm.reset()
    // Clearing cred comes last. It makes Root show the login screen and cancels every effect keyed
    // on cred.value?.userID, including the heartbeat and the kick watcher.
    cred.value = null
}

/** After login: gives the IM profile the name entered at sign-up when it has none yet. */
private suspend fun rootLoginTask(context: Context, c: Credentials) {
    // The nickname is written only when the IM profile has none or a blank one, so a name set
    // later is never overwritten. runCatching keeps a failed read or write from affecting the
    // login.
    runCatching { if (IM.selfInfo()?.nickname.isNullOrBlank()) IM.setSelfInfo(nickname = c.nickname) }
}

/** app 主导航：登录前显示登录页，登录后进会话列表，点会话进聊天页(带返回)。 */
@Composable
fun Root() {
    val context = LocalContext.current
    val authVm: AuthViewModel = viewModel()
    val authState by authVm.state.collectAsState()
    // 当前登录凭证
    val cred = remember { mutableStateOf<Credentials?>(null) }
    // Coroutines launched from this scope, such as logout, live as long as Root stays in
    // composition, not as long as a single effect.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // 退出登录并回到登录页。
    val doLogout: () -> Unit = { scope.launch { rootLogout(context, authVm, cred) } }

    // 启动时尝试自动登录
    LaunchedEffect(Unit) { authVm.tryAutoLogin() }

    // IM 被踢下线 / Token 失效 → 退出登录
    LaunchedEffect(cred.value?.userID) {
        // With no credentials there is nothing to watch. collect never ends on its own, so this
        // collector runs until userID changes and the effect restarts.
        if (cred.value == null) return@LaunchedEffect
        IM.connState.collect { state ->
            if (state == ConnState.KickedOffline || state == ConnState.TokenExpired) doLogout()
        }
    }

    // 登录后：加载凭证，把 userID 设到 AppState
    // 同时 bind CallManager
    val loggedIn = authState.loggedIn
    // The effect restarts on each change of loggedIn.
    LaunchedEffect(loggedIn) {
        // Clearing cred also ends the heartbeat and kick-offline collectors, which are keyed on
        // userID. The key is read, not the state, which may have moved on when the effect starts.
        if (!loggedIn) { cred.value = null; return@LaunchedEffect }
        // If loggedIn is true but no session is stored, cred stays null and the login screen stays
        // up because of the check below.
        Session(context).load()?.let { c ->
            cred.value = c
            AppState.myUserID = c.userID
            CallManager.bind(context, c.userID, c.imToken)
            // 启动保活前台服务 + 注册 FCM 推送
            KeepAliveService.start(context)
            FcmPush.register(context, c.userID, c.imToken)
            // The nickname task runs in Root's scope, so this effect does not wait on IM calls
            // before it finishes.
            scope.launch { rootLoginTask(context, c) }
        }
    }
    // 心跳：每 60s 上报在线状态
    LaunchedEffect(cred.value?.userID) {
        // A new BridgeApi is made for each logged-in user. The loop runs until a change of userID
        // cancels it.
        val c = cred.value ?: return@LaunchedEffect
        val api = BridgeApi()
        while (true) {
            // A failed beat is ignored and the next one still goes out. The first beat is sent at
            // login, then one at 60 s, 120 s and so on.
            runCatching { api.presenceBeat(c.imToken, c.userID) }
            delay(60_000)
        }
    }

    // 未登录/未拿到凭证 → 登录注册页
    if (!authState.loggedIn || cred.value == null) {
        // Returning here keeps the deep-link effects below out of composition until login. Links
        // opened meanwhile wait in DeepLinks.pending.
        com.taltetro.app.ui.auth.LoginScreen(authState, authVm::login, authVm::register)
        return
    }

    // 深链：登录后先消费一次待处理的深链
    var activeDeepLink by remember { mutableStateOf<DeepLink?>(null) }
    // This runs once per logged-in account. Whatever consume returns, null included, replaces the
    // active dialog.
    LaunchedEffect(cred.value?.userID) {
        activeDeepLink = DeepLinks.consume()
    }
    // 随后每 400ms 轮询 DeepLinks.pending，当前无弹窗时弹出
    LaunchedEffect(Unit) {
        // A pending link is taken only while no dialog is open, so a second link waits until the
        // first dialog closes. It appears at most about 400 ms after it is set.
        while (true) {
            delay(400)
            val pending = DeepLinks.pending
            if (pending != null && activeDeepLink == null) {
                DeepLinks.pending = null   // 消费
                activeDeepLink = pending
            }
        }
    }
    // 入群深链 → 加入成功后自动跳该群会话
    val pendingOpenConv = remember { mutableStateOf<io.openim.android.sdk.models.ConversationInfo?>(null) }

    // 深链弹窗与通话浮层叠在主页面之上
    Box(Modifier.fillMaxSize()) {
        // Box draws its children in order, so the deep-link dialog and the call overlay come after
        // the main flow. cred.value is non-null here because of the login check above.
        MainFlow(
            me = cred.value!!,
            onLogout = doLogout,
            externalOpen = pendingOpenConv.value,
            onExternalOpenConsumed = { pendingOpenConv.value = null },
        )
        // Each dialog clears activeDeepLink when it finishes, which lets the polling loop take the
        // next pending link.
        activeDeepLink?.let { link ->
            when (link) {
                is DeepLink.Join -> com.taltetro.app.ui.common.JoinInviteDialog(
                    code = link.code,
                    token = cred.value!!.imToken,
                    me = cred.value!!.userID,
                    onDone = { gid ->
                        activeDeepLink = null
                        // 自动跳到该群会话
                        scope.launch { RootPendingOpenConversation(gid, pendingOpenConv).run() }
                    },
                    onDismiss = { activeDeepLink = null },
                )
                is DeepLink.AddUser -> com.taltetro.app.ui.common.AddFriendDialog(
                    targetUser = link.userID,
                    onDismiss = { activeDeepLink = null },
                )
            }
        }

        // 全局来电 / 通话中弹层
        val callCurrent = com.taltetro.app.call.CallManager.call.collectAsState().value
        // The overlay is composed only while CallManager.call holds a value. A null value removes
        // it.
        if (callCurrent != null) {
            com.taltetro.app.call.CallOverlay(
                state = callCurrent,
                onAccept   = RootAcceptCall,
                onEnd      = RootEndCall,
            )
        }
    }
}

/**
 * Shows one of four tabs, or a chat screen in their place when a conversation is open. The chat's
 * back action clears the conversation and refreshes the conversation list.
 */
@Composable
private fun MainFlow(
    me: Credentials,
    onLogout: () -> Unit,
    externalOpen: io.openim.android.sdk.models.ConversationInfo? = null,
    onExternalOpenConsumed: () -> Unit = {},
) {
    // Tab 0 is conversations, 1 contacts and 2 moments. Any other value shows the profile screen.
    val tab = remember { mutableIntStateOf(0) }
    val openConvState = remember { mutableStateOf<io.openim.android.sdk.models.ConversationInfo?>(null) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // This uses the default key, unlike the contacts and moments models below.
    val conversationsVm: ConversationsViewModel = viewModel()
    // contacts/moments VM 需要当前用户凭证，用 factory 创建
    // Keyed on the user, so an account logged in after another gets its own.
    val contactsVm: ContactsViewModel = viewModel(key = "contacts:${me.userID}", factory = factoryOf { ContactsViewModel(me.userID, me.chatToken) })
    // The factory block runs only when no model exists under the key. For example, user "u1" gets
    // "contacts:u1" and "moments:u1".
    val momentsVm: MomentsViewModel = viewModel(key = "moments:${me.userID}", factory = factoryOf { MomentsViewModel(me.userID, me.imToken) })

    // 外部深链触发(如入群后) → 打开对应群会话
    androidx.compose.runtime.LaunchedEffect(externalOpen?.conversationID) {
        // It opens the conversation and switches to tab 0, so back returns to the chat list. The
        // parent then clears the value, the key becomes null and the restarted effect does
        // nothing.
        externalOpen?.let {
            openConvState.value = it
            tab.intValue = 0
            onExternalOpenConsumed()
        }
    }

    // The result is ignored. The call handlers below start calling right after launching the
    // request, without waiting for the user's answer.
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { /* 用户同意/拒绝都不阻塞流程 */ }

    // POST_NOTIFICATIONS(Android 13+)：进入主流程即申请通知权限(不阻塞)
    val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // request it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // —— 用户可见的「保活指引」弹窗：需要时自动弹出
    val ctxForGuide = androidx.compose.ui.platform.LocalContext.current
    var showNotifyGuide by remember { mutableStateOf(false) }
    // The check runs once, when MainFlow enters composition.
    LaunchedEffect(Unit) { if (NotifyGuide.autoPromptPending(ctxForGuide)) showNotifyGuide = true }
    if (showNotifyGuide) com.taltetro.app.ui.common.NotifyGuideDialog { showNotifyGuide = false }

    val conv = openConvState.value
    // While a conversation is set, the tabs and the navigation bar are not composed.
    if (conv != null) {
        // ★ 记录当前活跃会话 ID
        androidx.compose.runtime.DisposableEffect(conv.conversationID) {
            // The block's result is the dispose handler, which runs when the conversation ID
            // changes or the chat leaves composition.
            AppState.currentConversationID = conv.conversationID
            // 离开聊天页时清空
            MainFlowDisposeConversation()
        }
        // 群聊 / 单聊分流：按 conversationType 选 userID/groupID
        val isSingle = conv.conversationType == 1
        // The key combines user and conversation: user "u1" in conversation "c9" gets "u1:c9".
        val app = androidx.compose.ui.platform.LocalContext.current.applicationContext
                  as android.app.Application
        // viewModel(key) 避免因为 conv.conversationID 切换后同一个 VM 没及时重建
        // Keyed on the user too: a conversation's ID is the same for each of its members.
        val chatVm: ChatViewModel = viewModel(key = "${me.userID}:${conv.conversationID}",
                                              factory = factoryOf { ChatViewModel(
                                                  app, conv.conversationID,
                                                  recvID = if (isSingle) conv.userID else null,
                                                  groupID = if (!isSingle) conv.groupID else null,
                                                  selfUserID = me.userID,
                                                  myToken = me.imToken,
                                              ) })
        ChatScreen(
            vm = chatVm,
            title = conv.showName ?: "",
            me = me.userID,
            token = me.imToken,
            // 单聊才传对方 userID
            friendId = if (isSingle) conv.userID else null,
            isSingle = isSingle,
            called = call@{ video ->
                // 先申请录音/摄像头权限，再发起呼叫
                val needAudio = android.Manifest.permission.RECORD_AUDIO
                // Permissions are requested even when no call follows because the other user's ID
                // is missing.
                val needVideo = android.Manifest.permission.CAMERA
                permLauncher.launch(
                    if (video) arrayOf(needAudio, needVideo)
                    else arrayOf(needAudio)
                )
                // Without a userID on the conversation, no call is started.
                val otherId = conv.userID ?: return@call
                CallManager.startCall(otherId, conv.showName ?: "", if (video) "video" else "audio")
            },
            isGroup = !isSingle,
            onGroupCall = groupCall@{ video ->
                // 群通话：先申请录音/摄像头权限，再发起群呼叫
                val needAudio = android.Manifest.permission.RECORD_AUDIO
                // A group call asks for the same permissions: audio only, or audio plus camera for
                // video.
                val needVideo = android.Manifest.permission.CAMERA
                permLauncher.launch(
                    if (video) arrayOf(needAudio, needVideo)
                    else arrayOf(needAudio)
                )
                // Without a groupID no call is started. A missing name falls back to the localized
                // group-call title.
                val groupId = conv.groupID ?: return@groupCall
                CallManager.startGroupCall(groupId, conv.showName ?: L10n.tr("群通话", "Group call"), if (video) "video" else "audio")
            },
            initialDraftText = conv.draftText ?: "",   // OIM 会话草稿回填
            onBack = {
                openConvState.value = null
                conversationsVm.refresh()  // 离开聊天页，确保最新进度反映在列表
            },
        )
    } else {
        // The weighted Box fills the height left above the navigation bar.
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                when (tab.intValue) {
                    // Opening a conversation from the list swaps the tabs for the chat screen.
                    0 -> ConversationsScreen(vm = conversationsVm, me = me, onOpen = { openConvState.value = it })
                    // Each contacts action launches in MainFlow's scope and is given openConvState
                    // to fill in.
                    1 -> ContactsScreen(
                        vm = contactsVm,
                        onChat = { scope.launch { loadFriendConversation(it, openConvState) } },
                        onOpenUser = { scope.launch { loadUserConversation(it, openConvState) } },
                        onCreateGroup = { name, ids -> scope.launch { createGroupConversation(name, me, ids, openConvState) } },
                    )
                    // This tab reuses momentsVm, which is keyed on the current user.
                    2 -> MomentsScreen(vm = momentsVm)  // 朋友圈
                    else -> ProfileScreen(me.userID, me.imToken, onLogout)
                }
            }
            // ★ 多语言：NavigationBar 订阅 L10n.langFlow，切语言即 label 变
            val lang = L10n.langFlow.collectAsState()
            // The selected tab shows its 3D art, the others the plain icon.
            NavigationBar {
                // Each label and plain icon reads the lang state, so switching language recomposes
                // them. The click handler is built from the shared tab state.
                NavigationBarItem(selected = tab.intValue == 0, onClick = selectChatsTab(tab),
                    icon = { if (tab.intValue == 0) Icon(painterResource(com.taltetro.app.ui.common.Icon3D.ChatBubble), null, Modifier.size(22.dp)) else ChatsTabIcon(lang) },
                    // ★ 始终显示 label(图标+文字)
                    label = { ChatsTabLabel(lang) })
                NavigationBarItem(selected = tab.intValue == 1, onClick = selectContactsTab(tab),
                    icon = { if (tab.intValue == 1) Icon(painterResource(com.taltetro.app.ui.common.Icon3D.MessageNewChat), null, Modifier.size(22.dp)) else ContactsTabIcon(lang) },
                    label = { ContactsTabLabel(lang) })
                // The moments icon and label are built from lang as values and then invoked.
                NavigationBarItem(selected = tab.intValue == 2, onClick = SelectMomentsTab(tab),
                    icon = { if (tab.intValue == 2) Icon(painterResource(com.taltetro.app.ui.common.Icon3D.FireFlameIcon), null, Modifier.size(22.dp)) else MainFlowMomentsIcon(lang)() },
                    label = { MainFlowMomentsLabel(lang)() })
                // Tab 3 is the only one the profile screen is selected under, though the screen
                // itself shows for any tab value other than 0 to 2.
                NavigationBarItem(selected = tab.intValue == 3, onClick = selectMeTab(tab),
                    icon = { if (tab.intValue == 3) Icon(painterResource(com.taltetro.app.ui.common.Icon3D.EnvelopeClosed), null, Modifier.size(22.dp)) else MeTabIcon(lang) },
                    label = { MeTabLabel(lang) })
            }
        }
    }
}

/**
 * Lets viewModel build models that need constructor arguments. The key passed to viewModel, not
 * the class, decides when a model is reused.
 */
private inline fun <reified T: androidx.lifecycle.ViewModel> factoryOf(
    crossinline block: () -> T
): androidx.lifecycle.ViewModelProvider.Factory =
    object : androidx.lifecycle.ViewModelProvider.Factory {
        // create ignores modelClass and returns block's result as V. The provider calls it only
        // when its store has no model under the requested key.
        @Suppress("UNCHECKED_CAST")
        override fun <V: androidx.lifecycle.ViewModel> create(modelClass: Class<V>): V = block() as V
    }
