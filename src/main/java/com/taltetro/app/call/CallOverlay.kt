/*
 * Draws the whole call screen and, when a LiveKit token is present, builds a room, connects it and
 * publishes the microphone and camera. Every piece of call state lives in a remembered
 * MutableState holder. The holder itself is passed to helpers such as the event collector, tap and
 * drag handlers and toggle actions, so they can write back into it. Effects keyed on the room tie
 * connecting and releasing to that room's lifetime. Effects keyed on the toggles and on status
 * push mic and camera changes to the room only once the call is ACTIVE. The body shows one of
 * three layouts: a group grid, a 1v1 video stage with a draggable picture-in-picture, or a centred
 * peer badge.
 */
package com.taltetro.app.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * 通话界面：1v1 / 群通话，麦克风、摄像头、扬声器切换，共享屏幕，
 * 1v1 画中画小窗（可拖动，点击交换主画面）。
 *
 * 有 LiveKit 令牌时连接房间（有密钥时启用端到端加密），发布麦克风与摄像头。
 */
@Composable
fun CallOverlay(state: CallState, onAccept: () -> Unit, onEnd: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flag is kept as a holder (the S suffix) plus a delegated read. The holder is what gets
    // handed to helpers, so their writes trigger recomposition here.
    val micOnS = remember { mutableStateOf(true) }
    val micOn by micOnS
    val camOnS = remember { mutableStateOf(state.callType == "video") }  // 视频通话默认开摄像头
    var camOn by camOnS
    val sharingS = remember { mutableStateOf(false) }
    val sharing by sharingS
    // The speaker starts on for video calls and off for voice calls; the LaunchedEffect(speakerOn)
    // near the end applies this to AudioManager on first composition.
    val speakerOnS = remember { mutableStateOf(state.callType == "video") }
    var speakerOn by speakerOnS
    // This is the single remote video used by the 1v1 layout, filled by collectRoomEvents. Group
    // calls read remoteTracksS and remoteIDsS instead.
    val remoteTrackS = remember { mutableStateOf<VideoTrack?>(null) }
    val remoteTrack by remoteTrackS
    // This stays null until the camera publication has a VideoTrack. It is set by the polling
    // loops in the connect effect and the camera effect, and is never cleared when the camera is
    // turned off.
    var localTrack by remember { mutableStateOf<VideoTrack?>(null) }
    // This counts whole seconds of ACTIVE time. The remember has no key, so if status leaves
    // ACTIVE and returns, counting continues from the old value.
    var elapsed by remember { mutableStateOf(0) }
    val swappedS = remember { mutableStateOf(false) }            // 1v1 点击小窗交换
    val swapped by swappedS
    val uiHiddenS = remember { mutableStateOf(false) }           // 视频通话中隐藏控件
    var uiHidden by uiHiddenS
    val pipOffsetS = remember { mutableStateOf(Offset.Zero) }   // 画中画拖动偏移
    // Both the map and the set are keyed by participant id strings. The grid iterates remoteIDs,
    // so a member without video still gets a tile, and the map only supplies a video where one
    // exists.
    val remoteTracksS = remember { mutableStateOf<Map<String, VideoTrack>>(emptyMap()) }  // 群聊每人视频轨
    val remoteTracks by remoteTracksS
    val remoteIDsS = remember { mutableStateOf<Set<String>>(emptySet()) }
    val remoteIDs by remoteIDsS

    // 来电响铃：DIR_IN & RINGING → 开 Ringer；其他状态（接听/挂断/消失）→ stop
    val ringing = state.dir == CallDir.IN && state.status == CallStatus.RINGING
    // Keyed on ringing, so the effect restarts each time the flag flips. The ringer is started
    // only when ringing is true, and the disposable result returned below runs whenever the flag
    // changes or the overlay leaves composition.
    DisposableEffect(ringing) {
        if (ringing) Ringer.start(context)
        RingerStopEffect()
    }

    // 有令牌 → LiveKit 房间（含 E2EE）
    val room = remember(state.lkToken, state.e2eeKey) {
        // A new Room is made only when the token or E2EE key changes. With no token the room is
        // null, which turns off the connect, mic, camera and share paths, so the screen shows the
        // badge and controls only.
        if (state.lkToken != null) createRoom(context, state.e2eeKey) else null
    }

    // 连接房间 + 发布麦克风；远端成员与视频轨在子协程里跟踪
    LaunchedEffect(room) {
        // The URL and token are read once at launch. Neither is a key of this effect, so a later
        // URL change alone does not reconnect.
        if (room == null) return@LaunchedEffect
        val wsUrl = state.wsUrl
        val lkToken = state.lkToken
        if (wsUrl == null || lkToken == null) return@LaunchedEffect
        // Child of the effect, so following the room's events stops when the room changes or the
        // overlay leaves composition.
        launch { collectRoomEvents(room, remoteIDsS, remoteTrackS, remoteTracksS) }
        // A failed connect or microphone publish shows a toast (unless the call was left
        // meanwhile), and the camera step below still runs.
        runCatching {
            // ICE / STUN / TURN 服务器
            val iceServers = state.iceServers.mapNotNull { def ->
                runCatching {
                    // Each ICE server is built in its own runCatching. A malformed entry is
                    // dropped by getOrNull instead of aborting the whole connect.
                    val builder = PeerConnection.IceServer.builder(def.urls)
                    // Username and password are set only when non-empty, so a server listed
                    // without credentials is built with just its URLs.
                    if (!def.username.isNullOrEmpty()) builder.setUsername(def.username)
                    if (!def.credential.isNullOrEmpty()) builder.setPassword(def.credential)
                    builder.createIceServer()
                }.getOrNull()
            }
            // If every ICE entry was dropped or none were given, the list is passed as null rather
            // than as an empty list.
            room.connect(
                wsUrl, lkToken,
                ConnectOptions(
                    autoSubscribe = true,
                    iceServers = iceServers.ifEmpty { null }
                )
            )
            // Published as the mute button stands: it may have been pressed before the room came.
            room.localParticipant.setMicrophoneEnabled(micOn)
        }.onFailure {
            // runCatching also catches the CancellationException thrown when the effect is
            // cancelled. The isActive check keeps that case from showing a failure toast.
            if (isActive) Toast.makeText(context, L10n.tr("通话连接失败", "Call connection failed"), Toast.LENGTH_SHORT).show()
        }
        // camOn is read at this moment, so a voice call ends the effect here. A failed connect
        // still reaches this line.
        if (!camOn) return@LaunchedEffect
        // 视频通话：开启摄像头
        runCatching {
            room.localParticipant.setCameraEnabled(true)
        }.onFailure {
            // Resetting camOn makes localCamShown false and restyles the camera button. Because
            // camOn is also a key of the camera effect below, that effect restarts.
            camOn = false
            Toast.makeText(
                context,
                L10n.tr("摄像头不可用", "Camera unavailable"),
                Toast.LENGTH_SHORT,
            ).show()
            return@LaunchedEffect
        }
        // 等待本地轨道 ready
        var tries = 0
        // The camera track can appear a little after setCameraEnabled returns, so this polls up to
        // 10 times, 500 ms apart: at most 5 s. The loop exits at once if the camera effect has
        // already set localTrack.
        while (localTrack == null && tries < 10) {
            // The as? cast yields null for a missing publication or a non-video track, and the
            // loop keeps waiting in that case.
            localTrack = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
            if (localTrack == null) delay(500)
            tries++
        }
    }
    // Keyed on the same room as the connect effect, so each room is disconnected and released
    // when it is replaced or the overlay is removed.
    DisposableEffect(room) { RoomDisposeEffect(room) }

    // 计时
    LaunchedEffect(state.status) {
        // Keyed on status, so leaving ACTIVE cancels the loop below. For example, 65 ticks make
        // the label show FormatTime(65).
        if (state.status == CallStatus.ACTIVE) {
            // This never ends on its own; it stops only through cancellation when status changes
            // or the overlay is removed.
            while (true) { delay(1000); elapsed++ }
        }
    }

    // 共享屏幕：申请 MediaProjection → setScreenShareEnabled
    val screenShareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        // A cancelled permission dialog, missing result data or no room leaves sharing false; a
        // failed capture toasts.
        if (result.resultCode == Activity.RESULT_OK && data != null && room != null) {
            // scope comes from rememberCoroutineScope, so the share call is cancelled if the
            // overlay leaves composition. sharingS is handed over so the helper can set the flag.
            scope.launch {
                shareScreen(room, data, sharingS).onFailure {
                    Toast.makeText(context, L10n.tr("屏幕共享失败", "Screen sharing failed"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // active, localCamShown and videoStage are recomputed on every recomposition. For example, a
    // 1v1 voice call with no cameras keeps videoStage false, so the badge and controls always stay
    // visible.
    val active = state.status == CallStatus.ACTIVE
    val localCamShown = camOn && localTrack != null
    val videoStage = active && !state.isGroup && room != null && (remoteTrack != null || localCamShown)
    // 文案：ringing=邀请文案，active=计时，其余=等待
    val statusText = when (state.status) {
        // Only an incoming ring gets invitation text; an outgoing ring shows the waiting text.
        CallStatus.RINGING -> if (state.dir == CallDir.IN) {
            val kind = if (state.callType == "video") L10n.tr("视频", "video") else L10n.tr("语音", "voice")
            if (state.isGroup) L10n.tr("邀请你加入群${kind}通话", "invites you to a group $kind call")
            else L10n.tr("邀请你${kind}通话", "invites you to a $kind call")
        } else {
            L10n.tr("等待对方接听…", "Waiting for answer…")
        }
        CallStatus.CALLING -> L10n.tr("正在呼叫…", "Calling…")
        CallStatus.ACTIVE -> FormatTime(elapsed)
    }

    // 视频通话中控件 5s 后自动隐藏；任一状态变化重新计时
    LaunchedEffect(videoStage, uiHidden, camOn, micOn, sharing, swapped) {
        // Leaving the video stage forces the controls visible again, so the voice layout can never
        // stay hidden.
        if (!videoStage) { uiHidden = false; return@LaunchedEffect }
        if (!uiHidden) { delay(5000); uiHidden = true }
    }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(
            if (videoStage) Brush.verticalGradient(listOf(Color(0xFF0B0A12), Color(0xFF0B0A12)))
            else Brush.radialGradient(
                listOf(Color(0xFF2A2540), Color(0xFF17141F), Color(0xFF0F0D15)),
                radius = 1400f,
            )
        )
        // 视频通话中单击切换控件显隐
        .pointerInput(videoStage) { detectTapGestures(onTap = uiToggleOnTap(videoStage, uiHiddenS)) }
    ) {
        val density = LocalDensity.current
        val pipW = 108.dp; val pipH = 148.dp
        // The PiP is anchored at TopEnd, so dragging left is a negative x offset. For example, 360
        // dp wide gives a floor of -(360 - 108 - 28) = -224 dp in pixels.
        val pipMinX = -with(density) { (maxWidth - pipW - 28.dp).toPx() }
        // 84 dp is the PiP's top padding and 170 dp is kept clear above the bottom bar. For
        // example, 780 dp tall gives a limit of 780 - 148 - 84 - 170 = 378 dp.
        val pipMaxY = with(density) { (maxHeight - pipH - 84.dp - 170.dp).toPx() }

        // ── 主体 ──
        if (state.isGroup && active && room != null) {
            // The grid is built only from remote participants; the local camera is not drawn in
            // group calls.
            GroupCallGrid(room, remoteIDs, remoteTracks)
        } else if (videoStage && room != null) {
            // 1v1 主画面/小窗可点击交换
            val mainTrack = if (swapped) localTrack.takeIf { localCamShown } else remoteTrack
            val mainMirror = swapped && localCamShown
            if (mainTrack != null) {
                TrackVideoView(room, mainTrack, mirror = mainMirror, Modifier.fillMaxSize())
            } else {
                PeerBadge(state, statusText, Modifier.align(Alignment.Center))
            }
            // 画中画小窗（可拖动；点击交换）
            val pipTrack =
                if (swapped) remoteTrack else if (localCamShown) localTrack else null
            // pipMirror is true exactly in the unswapped case. In that case a non-null pipTrack is
            // the local track, so the same flag also gates the flip button.
            val pipMirror = !swapped  // 本地画中画镜像，远端不镜像
            if (pipTrack != null) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(top = 84.dp, end = 14.dp)
                        .offset(pipIntOffset(pipOffsetS))
                        .size(pipW, pipH)
                        .background(Color(0xFF16141F), RoundedCornerShape(14.dp))
                        .border(1.5.dp, Color(0x48FFFFFF), RoundedCornerShape(14.dp))
                        // 点击切换
                        .pointerInput(Unit) { detectSwapTap(swappedS) }
                        // 拖动：每步夹在边界内；边界随尺寸变化重新取
                        .pointerInput(pipMinX, pipMaxY) { detectPipDrag(pipMinX, pipMaxY, pipOffsetS) }
                ) {
                    TrackVideoView(room, pipTrack, pipMirror, Modifier.fillMaxSize())
                    // 本地画中画上叠加翻转摄像头按钮
                    if (pipMirror) {
                        IconButton(
                            onClick = flipCameraAction(room),
                            Modifier.align(Alignment.BottomEnd).padding(4.dp).size(28.dp)
                                .background(Color(0x66000000), CircleShape),
                        ) { Icon(Icons.Filled.Cameraswitch, null, tint = Color.White, modifier = Modifier.size(16.dp)) }
                    }
                }
            }
        } else {
            PeerBadge(state, statusText, Modifier.align(Alignment.Center))
        }

        // ── 顶部名片+状态 ──
        if (!state.isGroup && (!videoStage || !uiHidden)) {
            Column(
                Modifier.align(Alignment.TopCenter).fillMaxWidth()
                    .background(
                        if (videoStage) Brush.verticalGradient(
                            listOf(Color(0x80000000), Color.Transparent)
                        ) else Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Transparent)
                        )
                    )
                    .padding(top = 40.dp, bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    state.peerNick, color = Color.White, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Lock, null, tint = Color(0xFFB0A8E8), modifier = Modifier.size(12.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(
                        (if (state.e2eeKey != null) L10n.tr("端到端加密", "End-to-end encrypted") else L10n.tr("加密通话", "Encrypted call")) + " · " + if (active) FormatTime(elapsed) else statusText,
                        color = Color(0xFFB9B3CC),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // ── 底部控制栏 ──
        if (!videoStage || !uiHidden) {
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(
                        if (videoStage) Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0x8C000000))
                        ) else Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Transparent)
                        )
                    )
                    .padding(top = 22.dp, bottom = 36.dp),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Bottom,
            ) {
                // Only an incoming ring gets the decline and answer pair. An outgoing ring or a
                // CALLING state already shows the full row with hang-up.
                if (ringing) {
                    CtrlButton(
                        { Icon(Icons.Filled.CallEnd, null, tint = Color.White) },
                        L10n.tr("拒接", "Decline"), EColors.danger, onClick = onEnd,
                    )
                    CtrlButton(
                        { Icon(Icons.Filled.Call, null, tint = Color.White) },
                        L10n.tr("接听", "Answer"), Color(0xFF34B36A), onClick = onAccept,
                    )
                } else {
                    val micLabel = if (micOn) L10n.tr("静音", "Mute") else L10n.tr("取消静音", "Unmute")
                    CtrlButton(
                        { MicIcon(micOnS) },
                        micLabel,
                        if (micOn) Color(0x2EFFFFFF) else Color(0xE6FFFFFF),
                        onClick = MicToggleAction(micOnS),
                    )
                    // Disabled until the call is active, because the camera effect only acts on
                    // the room once status is ACTIVE.
                    CtrlButton(
                        { CameraIcon(camOnS) },
                        L10n.tr("摄像头", "Camera"),
                        if (camOn) Color(0x2EFFFFFF) else Color(0xE6FFFFFF),
                        enabled = active,
                        onClick = CamToggleAction(camOnS),
                    )
                    CtrlButton(
                        { SpeakerIcon(speakerOnS) },
                        L10n.tr("扬声器", "Speaker"),
                        if (speakerOn) EColors.brand else Color(0x2EFFFFFF),
                        onClick = SpeakerToggleAction(speakerOnS),
                    )
                    // Share is offered only while active. Without a room its click is
                    // CtrlButtonNoOp.
                    if (active) {
                        CtrlButton(
                            { Icon(Icons.Filled.ScreenShare, null, tint = Color.White) },
                            L10n.tr("共享屏幕", "Share"),
                            if (sharing) EColors.brand else Color(0x2EFFFFFF),
                            onClick = room?.let { ScreenShareAction(it, scope, context, screenShareLauncher, sharingS) } ?: CtrlButtonNoOp,
                        )
                    }
                    CtrlButton(
                        { Icon(Icons.Filled.CallEnd, null, tint = Color.White) },
                        L10n.tr("挂断", "Hang up"), EColors.danger, onClick = onEnd,
                    )
                }
            }
        }
    }

    // 麦克风状态联动（静音切换即时生效），仅通话中
    LaunchedEffect(micOn, state.status) {
        // Before ACTIVE, the connect effect already applied micOn. This effect applies it again
        // when status turns ACTIVE and on every toggle after that, and silently ignores failures.
        if (room == null) return@LaunchedEffect
        if (state.status != CallStatus.ACTIVE) return@LaunchedEffect
        runCatching { room.localParticipant.setMicrophoneEnabled(micOn) }
    }
    // 摄像头状态联动：通话中开关摄像头，开启后等待本地轨道并切到扬声器
    LaunchedEffect(camOn, state.status) {
        // The same effect runs for turning the camera off. localTrack keeps the old track, and
        // localCamShown hides it because camOn is false.
        if (room == null) return@LaunchedEffect
        if (state.status != CallStatus.ACTIVE) return@LaunchedEffect
        val result = runCatching { room.localParticipant.setCameraEnabled(camOn) }
        // Only a failed enable is reported and reverted; a failed disable is ignored.
        if (result.isFailure && camOn) {
            camOn = false
            Toast.makeText(
                context,
                L10n.tr("摄像头不可用", "Camera unavailable"),
                Toast.LENGTH_SHORT,
            ).show()
            return@LaunchedEffect
        }
        if (!camOn) return@LaunchedEffect
        // 等待 capturer 就绪，获取本地轨道
        for (attempt in 0 until 10) {
            val pub = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
            val track = pub?.track as? VideoTrack
            if (track != null) {
                localTrack = track
                break
            }
            delay(500)
        }
        // This runs after the loop even if no track ever appeared, so enabling the camera always
        // routes audio to the speaker.
        speakerOn = true
    }

    // Leaving the call gives the device back its normal audio mode.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this disposes only when the overlay leaves composition.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        onDispose { runCatching { am.mode = AudioManager.MODE_NORMAL; am.isSpeakerphoneOn = false } }
    }
    // 扬声器：通过 AudioManager 切换（通话模式）
    LaunchedEffect(speakerOn) {
        // This runs on first composition and on every speakerOn change, each time putting the
        // device in MODE_IN_COMMUNICATION before setting the speaker.
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = speakerOn
        }
    }
}

/** 对方身份徽标：首字母头像 + 昵称 + 状态 */
@Composable
private fun PeerBadge(state: CallState, statusText: String, modifier: Modifier = Modifier) {
    // The avatar shows the first character of peerNick uppercased; an empty nickname leaves the
    // avatar blank.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(96.dp).background(EColors.brand, RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                state.peerNick.take(1).uppercase(),
                color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(state.peerNick, color = Color.White, style = MaterialTheme.typography.titleLarge)
        Text(statusText, color = Color(0xFFB9B3CC), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 8.dp))
    }
}

/**
 * VideoTrack 渲染：渲染器只创建一次，切换轨道或镜像时复用。
 */
@Composable
private fun TrackVideoView(room: Room, track: VideoTrack, mirror: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The renderer is remembered without keys, so it is created and initialised with the room of
    // first composition only. Later track or mirror changes reuse the same view.
    val view = remember { SurfaceViewRenderer(context).also { room.initVideoRenderer(it) } }
    // Keyed on the track, so on a switch the result returned for the old track runs before the new
    // track is given the view.
    DisposableEffect(track) {
        track.addRenderer(view)
        TrackRendererDisposer(track, view)
    }
    // This release is tied to the call leaving composition, not to track changes, so the shared
    // view outlives each track.
    DisposableEffect(Unit) {
        RendererReleaser(view)
    }
    // The mirror flag is reapplied only when it changes.
    LaunchedEffect(mirror) { view.setMirror(mirror) }
    AndroidView({ view }, modifier)
}

/**
 * A disabled button keeps its colour at 35% alpha. IconButton with enabled = false ignores clicks,
 * so onClick is not called.
 */
@Composable
private fun CtrlButton(
    icon: @Composable () -> Unit,
    label: String,
    bg: Color,
    enabled: Boolean = true,
    onClick: () -> Unit = CtrlButtonNoOp,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            Modifier.size(60.dp).background(if (enabled) bg else bg.copy(alpha = 0.35f), CircleShape),
            enabled = enabled,
        ) { icon() }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color(0xFFCFC9E0), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * 群通话 2 列网格布局：
 * 每位远端显示 VideoTrack 渲染视频或首字母圆形占位，底部显示名字。
 */
@Composable
private fun GroupCallGrid(room: Room, remoteIDs: Set<String>, remoteTracks: Map<String, VideoTrack>) {
    // Tile order follows the set's iteration order.
    val ids = remoteIDs.toList()
    Column(
        Modifier.fillMaxSize().padding(start = 8.dp, top = 48.dp, end = 8.dp, bottom = 140.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部文字：群通话标题
        Text(
            L10n.tr("群通话 · ${ids.size + 1} 人", "Group call · ${ids.size + 1}"),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = Color(0xFFB9B3CC),
            style = MaterialTheme.typography.bodyMedium,
        )
        // 2 列网格（每行最多 2 个）
        val rows = ids.chunked(2)
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { pid ->
                    Box(Modifier.weight(1f).fillMaxSize().background(Color(0xFF16141F), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                        val track = remoteTracks[pid]
                        if (track != null) TrackVideoView(room, track, mirror = false, Modifier.fillMaxSize())
                        else {
                            Box(Modifier.size(56.dp).background(EColors.brand, CircleShape), contentAlignment = Alignment.Center) {
                                Text(pid.take(1).uppercase(), color = Color.White, style = MaterialTheme.typography.titleMedium)
                            }
                        }
                        Text(pid, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp).background(Color(0x66000000), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // A lone tile in the last row is padded by an equal-weight spacer so it keeps half
                // width instead of stretching.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // With no members, no rows are built and this waiting text fills the space.
        if (ids.isEmpty()) {
            Text(L10n.tr("等待成员加入…", "Waiting for members to join…"), modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 40.dp), color = Color(0xFFB9B3CC), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 按 E2EE 密钥构建 Room（有密钥走端到端，无密钥不加 E2EE）。 */
private fun createRoom(context: Context, e2eeKey: String?): Room {
    val overrides = LiveKitOverrides()
    val options: RoomOptions
    if (e2eeKey != null) {
        val e2ee = E2EEOptions()
        // One shared key is set on the key provider, so every participant must use the same string
        // to read the media.
        e2ee.keyProvider.setSharedKey(e2eeKey)
        options = RoomOptions(e2eeOptions = e2ee)
    } else {
        options = RoomOptions()
    }
    // The application context is used, so the room does not hold the Activity.
    return LiveKit.create(context.applicationContext, options = options, overrides = overrides)
}

// 共享中 → 停止共享；否则申请录屏授权
fun toggleScreenShare(
    room: Room, scope: CoroutineScope, context: Context,
    screenShareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, sharing: MutableState<Boolean>,
) {
    // Stopping sets the flag to false even if disabling the share throws, because the failure is
    // swallowed by runCatching.
    if (sharing.value) {
        scope.launch {
            runCatching { room.localParticipant.setScreenShareEnabled(false) }
            sharing.value = false
        }
    } else {
        // Starting only asks for capture permission. The actual share happens in the launcher
        // callback in CallOverlay once RESULT_OK comes back.
        val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        screenShareLauncher.launch(mpm.createScreenCaptureIntent())
    }
}

// 翻转前后摄
fun flipCamera(room: Room) {
    // Each step is a safe cast. With no publication, a non-local track or a non-camera capturer,
    // capturer is null and nothing happens.
    val pub = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
    val track = pub?.track as? LocalVideoTrack
    val capturer = track?.capturer as? CameraVideoCapturer
    // switchCamera is given a null handler, so success or failure of the switch is not reported
    // back.
    capturer?.switchCamera(null)
}
