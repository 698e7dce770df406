/*
 * Builds the signed-in user's profile page as one vertically scrolling Compose column. The page
 * covers the avatar and nickname, language, notification and ringtone settings, an add-friend QR
 * code, accent colour, privacy levels, a blocklist, legal links, logout and account deletion. All
 * page state lives in remembered MutableState holders; the suspend helpers receive those holders
 * and are launched on the screen's coroutine scope so they can write results back. Two
 * LaunchedEffect blocks load data when the screen enters composition. The first loads the user's
 * own info and then the privacy levels, and the second loads the blocklist. Privacy chips and
 * accent swatches change local state at once, before their save step runs.
 */
package com.taltetro.app.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n
import com.taltetro.app.core.NotifyGuide
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.IM
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.common.NotifyGuideDialog
import com.taltetro.app.ui.theme.EColors
import io.openim.android.sdk.models.UserInfo
import kotlinx.coroutines.launch

// 我的：头像(可换) + 昵称(可改) + 语言切换(中/英) + 设置 + 登出。
@Composable
fun ProfileScreen(userID: String, imToken: String = "", onLogout: () -> Unit) {
    val ctx = LocalContext.current
    // The flow is kept as a State object as well as read through `lang`, because the State itself
    // is handed to saveProfile while `lang` is used for plain reads during composition.
    val langState = L10n.langFlow.collectAsState()
    val lang by langState
    val scope = rememberCoroutineScope()
    // Null until reload succeeds; every read below uses safe calls, so the page can draw with no
    // name, avatar or phone number.
    val self = remember { mutableStateOf<UserInfo?>(null) }
    val nick = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // 隐私等级 {key:level}
    val pl = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // Remembered so recompositions reuse one BridgeApi instance instead of building a new one on
    // every pass.
    val bridge = remember { BridgeApi() }

    // Keyed on Unit, so this runs once each time the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        // reload finishes before the privacy request starts, because both steps run in sequence
        // inside the same coroutine.
        reload(self, nick)
        // With a blank token the privacy request is skipped and pl stays empty, which hides the
        // whole privacy section; a failed request is swallowed the same way.
        if (imToken.isNotBlank()) runCatching {
            bridge.privacyGet(imToken, userID, listOf(userID))
        }.onSuccess { m ->
            val p = m[userID] ?: BridgeApi.Privacy()
            // The result always has one entry per ProfileKeys item, five in all, even when the
            // response has no record for this user, so the privacy section shows whenever this
            // branch runs.
            pl.value = ProfileKeys.associateWith { p.levelOf(it) }
        }
    }

    // GetContent opens the system picker filtered by the MIME type given to launch; the callback
    // gets null when the user backs out, and nothing is uploaded then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { pickAvatar(uploading, ctx, uri, self, nick) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Avatar(name = self.value?.nickname, url = self.value?.faceURL, size = 84.dp,
            modifier = Modifier.clickable(enabled = !uploading.value) { picker.launch("image/*") })
        Spacer(Modifier.height(6.dp))
        Text(
            if (uploading.value) L10n.t("uploading", lang) else L10n.t("changeAvatar", lang),
            color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text("ID: $userID", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
        Text(self.value?.phoneNumber ?: "", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(28.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = nick.value, onValueChange = { nick.value = it },
                modifier = Modifier.weight(1f), label = { Text(L10n.t("nickname", lang)) },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // Save is enabled only when no save is running, the text is not blank, and it differs
            // from the stored name, with a null nickname compared as "". For example, a stored
            // "Ann" and a typed "Ann " differ, so Save is enabled; typing only spaces keeps it
            // disabled.
            val dirty = !saving.value && nick.value.isNotBlank() && nick.value != (self.value?.nickname ?: "")
            Button(
                enabled = dirty,
                onClick = { scope.launch { saveProfile(saving, nick, ctx, self, langState) } },
            ) { Text(L10n.t("save", lang)) }
        }

        Spacer(Modifier.height(16.dp))
        // 语言切换
        Column(Modifier.fillMaxWidth()) {
            Text(
                L10n.t("language", lang),
                color = EColors.inkSoft, style = MaterialTheme.typography.titleSmall,
            )
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                // Each pair is a language code, compared with the current lang to pick the
                // highlighted chip, plus the L10n key of that chip's label.
                listOf("en" to "langEn", "zh" to "langZh").forEach { (code, key) ->
                    val selected = lang == code
                    Text(
                        L10n.t(key, lang),
                        color = if (selected) Color.White else EColors.inkSoft,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .background(
                                if (selected) EColors.brand else EColors.surface,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable {
                                L10n.setLang(ctx, code)
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Text(
                L10n.t("languageHint", lang),
                color = EColors.inkSoft,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(20.dp))

        // Local flag that controls whether the guide dialog is shown; dismissing the dialog clears
        // it again.
        var guideShown by remember { mutableStateOf(false) }
        val need = remember(guideShown) { !NotifyGuide.needsGuide(ctx) }
        OutlinedButton(
            onClick = { guideShown = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(L10n.t("notifySettings", lang)) }
        if (guideShown) {
            NotifyGuideDialog(onDismiss = { guideShown = false })
        }

        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                runCatching {
                    // Opens the system settings page for the "messages" notification channel of
                    // this app's package, where the channel sound can be changed.
                    val i = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                        putExtra(Settings.EXTRA_CHANNEL_ID, "messages")
                    }
                    // If the launch throws, for example because no activity handles this settings
                    // action, the exception message is shown in a short toast instead of crashing.
                    ctx.startActivity(i)
                }.onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(L10n.t("ringtoneSettings", lang)) }
        Spacer(Modifier.height(16.dp))

        // 自己的加好友二维码
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(L10n.t("myQr", lang), color = EColors.inkSoft, style = MaterialTheme.typography.titleSmall)
            AsyncImage(
                // 二维码图片由桥服务生成
                model = "${Config.BRIDGE_API}/qr?data=" + Uri.encode("${Config.WEB_ORIGIN}/?adduser=$userID"),
                contentDescription = L10n.tr("个人二维码", "My QR code"),
                modifier = Modifier.padding(top = 6.dp).height(160.dp).width(160.dp)
                    .background(Color.White, RoundedCornerShape(12.dp)),
            )
            Text(L10n.t("qrHint", lang), color = EColors.inkSoft,
                modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium)
        }
        // After the Activity is recreated, this state starts again from EColors.currentAccent(),
        // so the ring follows the accent that was applied in memory.
        val accentKey = remember { mutableStateOf(EColors.currentAccent()) }
        Spacer(Modifier.height(16.dp))

        // 主题色（点选立即生效并保存）
        Column(Modifier.fillMaxWidth()) {
            Text(L10n.t("accent", lang), color = EColors.inkSoft, style = MaterialTheme.typography.titleSmall)
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                listOf(
                    "green" to Color(0xFF0A5C4F), "blue" to Color(0xFF1B6EC2),
                    "purple" to Color(0xFF7C6CF6), "orange" to Color(0xFFC2571B), "rose" to Color(0xFFC21B6E),
                ).forEach { (key, c) ->
                    Box(
                        Modifier
                            .padding(end = 10.dp)
                            .size(28.dp)
                            .background(c, RoundedCornerShape(14.dp))
                            .then(if (accentKey.value == key) Modifier.border(2.dp, EColors.ink, RoundedCornerShape(14.dp)) else Modifier)
                            .clickable {
                                accentKey.value = key
                                // The accent is applied in memory first, and then stored under
                                // "accent" in the "taltetro" preferences; apply() writes the file in
                                // the background. The theme reads it when built, so the UI reloads.
                                EColors.applyAccent(key)
                                ctx.getSharedPreferences("taltetro", Context.MODE_PRIVATE)
                                    .edit().putString("accent", key).apply()
                                (ctx as? android.app.Activity)?.recreate()
                            },
                    )
                }
            }
            Text(L10n.tr("切换后立即生效（重启界面完全刷新）", "Takes effect immediately (UI fully reloads)"),
                color = EColors.inkSoft, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium)
        }

        // 隐私设置（每项 全部/仅好友/不公开，默认全部；服务端无记录按默认展示）
        if (pl.value.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Column(Modifier.fillMaxWidth()) {
                Text(L10n.t("privacy", lang), color = EColors.inkSoft, style = MaterialTheme.typography.titleSmall)
                ProfileKeys.forEach { k ->
                    val v = pl.value[k] ?: "everyone"
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Text(L10n.t(k, lang), style = MaterialTheme.typography.bodyMedium)
                        Row(Modifier.padding(top = 4.dp)) {
                            listOf("everyone" to "levelEveryone", "contacts" to "levelContacts", "nobody" to "levelNobody")
                                .forEach { (lv, lk) ->
                                    val selected = v == lv
                                    Text(
                                        L10n.t(lk, lang),
                                        color = if (selected) Color.White else EColors.inkSoft,
                                        modifier = Modifier
                                            .padding(end = 6.dp)
                                            .background(if (selected) EColors.brand else EColors.surface, RoundedCornerShape(8.dp))
                                            .clickable {
                                                // The map is updated before the request so the chip
                                                // highlights at once; `before` is the snapshot taken
                                                // at tap time, and a failed save puts back this key's
                                                // level from it, keeping other keys changed since.
                                                val before = pl.value
                                                // Adding one pair replaces only this key's level.
                                                // For example, {showPhone=everyone} with a tap on
                                                // "nobody" becomes {showPhone=nobody}, and the other
                                                // keys keep their values.
                                                pl.value = before + (k to lv)
                                                scope.launch {
                                                    // Only the tapped key is sent, so each tap is a
                                                    // separate single-key request.
                                                    runCatching { bridge.privacySet(imToken, userID, mapOf(k to lv)) }
                                                        .onFailure {
                                                            pl.value = pl.value - k + before.filterKeys { it == k }
                                                            Toast.makeText(ctx, L10n.tr("保存失败: ${it.message}", "Save failed: ${it.message}"), Toast.LENGTH_SHORT).show()
                                                        }
                                                }
                                            }
                                            .padding(horizontal = 10.dp, vertical = 6.dp),
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                        }
                    }
                }
            }
        }

        // 黑名单（已拉黑用户 + 解除拉黑）
        val bl = remember { mutableStateOf<List<UserInfo>?>(null) }
        // Keyed on Unit, so the blocklist loads once when the screen enters composition. A failed
        // load becomes an empty list rather than null, which still shows the heading with a count
        // of 0.
        LaunchedEffect(Unit) {
            bl.value = runCatching { IM.blackList() }.getOrDefault(emptyList())
        }
        // While bl is still null the section is not drawn at all, which keeps the page from
        // showing an empty list before the load returns.
        bl.value?.let { list ->
            Spacer(Modifier.height(16.dp))
            Column(Modifier.fillMaxWidth()) {
                Text(
                    L10n.t("blacklist", lang) + "（${list.size}）",
                    color = EColors.inkSoft,
                    style = MaterialTheme.typography.titleSmall,
                )
                if (list.isNotEmpty()) {
                    list.forEach { u ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(name = u.nickname, url = u.faceURL, size = 32.dp)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                // The name line falls back from nickname to userID and then to "",
                                // so an entry with no nickname still shows its ID.
                                Text(u.nickname ?: u.userID ?: "", style = MaterialTheme.typography.bodyMedium)
                                Text(u.userID ?: "", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
                            }
                            Text(
                                L10n.t("unblock", lang),
                                color = EColors.brand,
                                modifier = Modifier.clickable {
                                    // The current list snapshot and the state holder are both
                                    // passed in, so the helper can work from the list as it was
                                    // when tapped and write the new list back.
                                    scope.launch { unblockUser(u, list, bl, ctx) }
                                }.padding(6.dp),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                } else {
                    // A dash fills the empty blocklist so the heading does not stand on its own.
                    Text("—", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center) {
            Text(
                L10n.tr("用户协议", "Terms"),
                color = EColors.brand,
                modifier = Modifier.clickable { openUrl(ctx, "${Config.WEB_ORIGIN}/terms") }.padding(6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(" · ", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
            Text(
                L10n.tr("隐私政策", "Privacy Policy"),
                color = EColors.brand,
                modifier = Modifier.clickable { openUrl(ctx, "${Config.WEB_ORIGIN}/privacy") }.padding(6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Logout calls the callback directly with no confirmation, unlike account deletion below,
        // which goes through a dialog first.
        OutlinedButton(
            onClick = onLogout, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = EColors.danger),
        ) {
            Text(L10n.t("logout", lang))
        }
        Spacer(Modifier.height(8.dp))
        // Disabled while deletion runs, so a second delete request cannot be started from this
        // button.
        OutlinedButton(
            onClick = { confirmDelete.value = true },
            enabled = !deleting.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = EColors.danger),
        ) {
            Text(if (deleting.value) L10n.tr("注销中…", "Deleting…") else L10n.tr("注销账号", "Delete Account"))
        }
        Spacer(Modifier.height(16.dp))
        Text("EE Talk · ${L10n.t("tagline", lang)}", color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
    }

    // 注销确认
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = deleteAccountDialogTitle,
            text = deleteAccountDialogBody,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    deleting.value = true
                    scope.launch { deleteAccountAndLogout(bridge, imToken, userID, onLogout, ctx, deleting) }
                }, content = deletePermanentlyButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }, content = cancelButtonLabel)
            },
        )
    }
}

/**
 * The order here sets the order of the privacy rows; each entry is a key in the privacy map, the
 * key sent to the server, and the L10n key of the row label.
 */
private val ProfileKeys = listOf("showOnline", "showLastSeen", "showAvatar", "showPhone", "allowCalls")

/**
 * Opens the URL with whatever app handles ACTION_VIEW.
 */
private fun openUrl(ctx: Context, url: String) {
    // A failure to start the activity, such as no app being able to open the link, is swallowed,
    // and the tap then does nothing.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Loads the user's own info into `self` and resets the nickname field to the stored name, with a
 * null name becoming "", which replaces any text already typed. On failure, both states keep their
 * previous values.
 */
suspend fun reload(self: MutableState<UserInfo?>, nick: MutableState<String>) {
    runCatching { IM.selfInfo() }.onSuccess { u ->
        self.value = u
        nick.value = u.nickname ?: ""
    }
}
