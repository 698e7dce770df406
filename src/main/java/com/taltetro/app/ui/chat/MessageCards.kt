package com.taltetro.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.common.AddFriendDialog
import com.taltetro.app.ui.common.Avatar

import kotlinx.coroutines.launch

import org.json.JSONObject

/** A poll: one row per option with its count (tap to vote); the creator can close it. */
@Composable
internal fun PollCard(
    poll: BridgeApi.Poll?, question: String, mine: Boolean, bridge: BridgeApi, imToken: String, myUserID: String, color: Color,
) {
    if (poll == null) return Text("📊 $question", color = color)
    val pollState = remember(poll) { mutableStateOf(poll) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val p = pollState.value
    Column(Modifier.widthIn(min = 200.dp)) {
        Text("📊 " + p.question, style = MaterialTheme.typography.titleSmall, color = color)
        p.options.forEachIndexed { i, option ->
            val chosen = i in p.myVote
            Row(
                Modifier.fillMaxWidth().clickable(enabled = !p.closed && !busy.value) {
                    busy.value = true
                    scope.launch { votePoll(p, chosen, i, bridge, imToken, myUserID, pollState, context, busy) }
                }.padding(vertical = 4.dp),
            ) {
                Text((if (chosen) "● " else "○ ") + option, Modifier.weight(1f), color = color)
                Text("${p.counts.getOrElse(i) { 0 }}", color = color)
            }
        }
        Text(
            (if (p.multi) L10n.tr("多选", "Multiple choice") else L10n.tr("单选", "Single choice")) +
                (if (p.anonymous) L10n.tr(" · 匿名", " · anonymous") else "") + (if (p.closed) L10n.tr(" · 已结束", " · closed") else ""),
            style = MaterialTheme.typography.labelSmall, color = color,
        )
        if (mine && !p.closed) {
            Text(L10n.tr("结束投票", "Close poll"),
                Modifier.clickable { scope.launch { closePoll(bridge, imToken, myUserID, p, pollState, context) } }.padding(top = 4.dp),
                style = MaterialTheme.typography.labelMedium, color = color)
        }
    }
}

/**
 * A view-once or self-destructing item. A picture opens decrypted in a dialog; other kinds open in a viewer app
 * ([onSecret]). Closing it counts as viewed ([onViewed]), which removes a view-once item.
 */
@Composable
internal fun ViewOnceCard(env: JSONObject, color: Color, onSecret: () -> Unit, onViewed: () -> Unit) {
    val open = remember { mutableStateOf(false) }
    val image = env.optString("mediaKind") == "image"
    val ttl = env.optLong("ttl")
    Text(
        (if (ttl == 0L) L10n.tr("👁 阅后即焚", "👁 View once") else L10n.tr("⏱ 限时销毁", "⏱ Self-destructing")) +
            (if (image) L10n.tr(" 图片 · 点击查看", " photo · tap to view") else L10n.tr(" · 点击打开", " · tap to open")),
        Modifier.clickable { if (image) open.value = true else { onSecret(); onViewed() } },
        color = color,
    )
    if (!open.value) return
    val context = LocalContext.current
    val bmp = remember { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(env.optString("url")) { loadSecretViewOnceBitmap(context, env, bmp, failed) }
    Dialog(onDismissRequest = { open.value = false; onViewed() }) {
        Box(Modifier.background(Color.Black).padding(8.dp), contentAlignment = Alignment.Center) {
            val b = bmp.value
            if (b != null) Image(b, L10n.tr("阅后即焚图片", "View-once photo"))
            else Text(if (failed.value) L10n.tr("解密失败", "Couldn't decrypt") else L10n.tr("解密中…", "Decrypting…"), color = Color.White)
        }
    }
}

/** A shared contact; tapping someone else's card offers to add them as a friend. */
@Composable
internal fun ContactCard(p: JSONObject, myUserID: String, color: Color) {
    val userID = p.optString("userID")
    val adding = remember { mutableStateOf(false) }
    Row(Modifier.clickable(enabled = userID != myUserID) { adding.value = true }, verticalAlignment = Alignment.CenterVertically) {
        Avatar(p.optString("nickname"), p.optString("faceURL"), 36.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(p.optString("nickname"), color = color, style = MaterialTheme.typography.bodyLarge)
            Text(L10n.tr("个人名片", "Contact card"), color = color, style = MaterialTheme.typography.labelSmall)
        }
    }
    if (adding.value) AddFriendDialog(userID) { adding.value = false }
}
