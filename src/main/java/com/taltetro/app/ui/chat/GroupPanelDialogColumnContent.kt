/*
 * Renders the body of a group panel: a title with a close button, the member count with an invite
 * entry, official bots an admin can add or remove, the announcement viewer and editor, slow mode
 * presets, an invite link with its QR code, a public directory toggle, a bounded member list and a
 * leave or dismiss action. Every piece of mutable UI state is a MutableState owned by the caller,
 * so writes made here or inside the action factories recompose the panel. Most clicks are
 * delegated to action objects that receive those states; only adding a bot runs inline in the
 * given scope. isAdmin gates the bot, editing, slow mode and invite sections, and isOwner adds the
 * directory and turns leaving into dismissing.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.ui.common.Avatar
import com.taltetro.app.ui.theme.EColors
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * slowNow is the slow mode currently applied, in seconds, and is only compared against the preset
 * chips. imToken and myUserID are passed to every bridge call made here or by the bot, link and
 * directory actions.
 */
@Composable
internal fun ColumnScope.GroupPanelDialogColumnContent(
    viewModel: ChatViewModel,
    groupInfo: GroupInfo?,
    members: List<GroupMembersInfo>,
    myUserID: String,
    inviteOpen: MutableState<Boolean>,
    bots: MutableState<List<BridgeApi.GroupBot>>,
    botBusy: MutableState<String>,
    bridge: BridgeApi,
    imToken: String,
    context: Context,
    scope: CoroutineScope,
    isOwner: Boolean,
    isAdmin: Boolean,
    editing: MutableState<Boolean>,
    draft: MutableState<String>,
    slowNow: Int,
    inviteLink: MutableState<String>,
    published: MutableState<Boolean>,
    memberMenuFor: MutableState<String?>,
    onClose: () -> Unit,
    onLeft: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // 标题行
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fallback title is used only when groupInfo is null; a group with an empty name
            // shows empty text.
            Text(groupInfo?.groupName ?: L10n.tr("群信息", "Group Info"),
                style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = null) }
        }
        // 成员入口
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.tr("成员 ${members.size} 人", "${members.size} members"), color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            // The invite entry is not gated by role, so every member sees it; OpenInviteAction
            // receives only inviteOpen.
            Text(L10n.tr("＋ 邀请", "＋ Invite"),
                modifier = Modifier.clickable(onClick = OpenInviteAction(inviteOpen)).padding(4.dp),
                color = EColors.brand, style = MaterialTheme.typography.labelMedium)
        }
        // 官方机器人可拉进群
        if (isAdmin && bots.value.isNotEmpty()) {
            // The whole bot section, including its heading and hint, is skipped when bots is
            // empty, even for admins.
            Spacer(Modifier.height(6.dp))
            Text(L10n.tr("官方机器人", "Official bots"), style = MaterialTheme.typography.titleMedium)
            bots.value.forEach { b ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the AI bot's ID gets the AI face; every other bot ID, known or not,
                    // gets the manager face.
                    Avatar(b.nick, if (b.botID == Config.AI_BOT_ID) Config.AI_BOT_FACE else Config.MGR_BOT_FACE, 32.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(b.nick, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    // The row is disabled while botBusy holds this bot's ID, so repeated taps
                    // during a request are ignored, while other bots' rows stay tappable.
                    Text(if (b.inGroup) L10n.tr("移出", "Remove") else L10n.tr("＋ 添加", "＋ Add"),
                        modifier = Modifier.clickable(enabled = botBusy.value != b.botID) {
                            // Removal shows a failure and keeps the bot; the server's list replaces bots.
                            if (b.inGroup) GroupBotToggleAction(b, scope, botBusy, bridge, imToken, myUserID, groupInfo, bots, context)()
                            else {
                                // botBusy is set before launching so the row disables on the very
                                // next recomposition rather than after the request returns.
                                botBusy.value = b.botID
                                scope.launch {
                                    // The AI bot goes through joinAiBot, whose bindMsg becomes the
                                    // result text; every other bot goes through addBotToGroup,
                                    // whose result is used directly as text.
                                    val r = if (b.botID == Config.AI_BOT_ID)
                                        bridge.joinAiBot(imToken, myUserID, groupInfo?.groupID ?: "").bindMsg
                                    else bridge.addBotToGroup(imToken, myUserID, groupInfo?.groupID ?: "")
                                    // Only the entry whose botID matches is rewritten with inGroup
                                    // = true; the rest keep their instances. The flag is set
                                    // whatever text came back.
                                    bots.value = bots.value.map { if (it.botID == b.botID) it.copy(inGroup = true) else it }
                                    // An empty result shows the default text: r = "" gives "Bot
                                    // added", while any non-empty r is shown verbatim.
                                    Toast.makeText(context, r.ifEmpty { L10n.tr("已添加机器人", "Bot added") }, Toast.LENGTH_SHORT).show()
                                    // Clearing botBusy re-enables the tapped row and flips its
                                    // label to Remove, since inGroup is now true.
                                    botBusy.value = ""
                                }
                            }
                        }.padding(4.dp),
                        color = if (b.inGroup) EColors.danger else EColors.brand,
                        style = MaterialTheme.typography.labelMedium)
                }
            }
            Text(L10n.tr("把机器人加进群后，就能用 @ 召唤它", "Add a bot to this group and you can summon it with @"),
                color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
        }
        // 公告
        Spacer(Modifier.height(6.dp))
        Text(L10n.tr("公告", "Announcement"), style = MaterialTheme.typography.titleMedium)
        // editing switches between the text field with Save and the read-only announcement;
        // nothing here sets it back, which is left to the save and edit actions.
        if (editing.value) {
            // The draft lives in caller-owned state, so the typed text is not lost when the panel
            // recomposes.
            OutlinedTextField(value = draft.value, onValueChange = GroupDraftChangeAction(draft),
                modifier = Modifier.fillMaxWidth(), minLines = 2)
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                // Because padding comes before clickable here, the 8dp margin around Save is not
                // part of its tap area, unlike the other links that apply clickable first.
                Text(L10n.tr("保存", "Save"),
                    modifier = Modifier.padding(8.dp).clickable(onClick = AnnouncementSaveAction(viewModel, editing, draft)), color = EColors.brand)
            }
        } else {
            // Both a null groupInfo or notification and a blank one give the placeholder: "  "
            // passes through ifBlank and becomes "(no announcement)".
            Text(groupInfo?.notification?.ifBlank { L10n.tr("（暂无公告）", "(no announcement)") }
                ?: L10n.tr("（暂无公告）", "(no announcement)"),
                modifier = Modifier.padding(vertical = 4.dp),
                color = EColors.inkSoft, style = MaterialTheme.typography.bodyMedium)
            if (isAdmin) {
                // Non-admins get the read-only text only, with no way to enter editing mode from
                // this panel.
                Text(L10n.tr("编辑公告", "Edit announcement"),
                    modifier = Modifier.clickable(onClick = AnnouncementEditAction(groupInfo, draft, editing)),
                    color = EColors.brand, style = MaterialTheme.typography.labelMedium)
            }
        }
        // 慢速模式 + 邀请链接（群主/管理员）
        if (isAdmin) {
            Spacer(Modifier.height(8.dp))
            Text(L10n.tr("🐢 慢速模式", "🐢 Slow mode"), style = MaterialTheme.typography.titleMedium)
            // Horizontal scrolling lets the five chips overflow a narrow dialog instead of
            // wrapping or clipping.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp)) {
                // Presets are in seconds. A chip is highlighted only when slowNow equals its value
                // exactly, so an applied value such as 45 highlights none. Tapping calls
                // setGroupSlowMode(sec) even for the selected chip, and the highlight moves only
                // once the caller passes a new slowNow.
                listOf(0 to L10n.tr("关闭","Off"), 10 to L10n.tr("10秒","10s"), 30 to L10n.tr("30秒","30s"),
                    60 to L10n.tr("1分","1m"), 300 to L10n.tr("5分","5m")).forEach { (sec, label) ->
                    val sel = slowNow == sec
                    Text(label, modifier = Modifier.padding(end = 6.dp)
                        .background(if (sel) EColors.brand else EColors.bg, RoundedCornerShape(14.dp))
                        .clickable { viewModel.setGroupSlowMode(sec) }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = if (sel) Color.White else EColors.inkSoft,
                        style = MaterialTheme.typography.labelMedium)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L10n.tr("🔗 邀请链接", "🔗 Invite link"),
                    style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(if (inviteLink.value.isBlank()) L10n.tr("生成", "Generate") else L10n.tr("撤销", "Revoke"),
                    // A blank inviteLink drives both the label and the action: blank means generate
                    // (and copy), otherwise revoke; the link changes only when the call succeeds.
                    modifier = Modifier.clickable(onClick = InviteLinkAction(groupInfo, scope, inviteLink, bridge, imToken, myUserID, context)).padding(4.dp),
                    color = if (inviteLink.value.isBlank()) EColors.brand else EColors.danger,
                    style = MaterialTheme.typography.labelMedium)
            }
            // The link text and QR code appear only after a non-blank link exists; tapping the
            // text hands the link state to CopyInviteLinkAction.
            if (inviteLink.value.isNotBlank()) {
                Text(inviteLink.value,
                    modifier = Modifier.fillMaxWidth()
                        .background(EColors.bg, RoundedCornerShape(8.dp))
                        .clickable(onClick = CopyInviteLinkAction(context, inviteLink)).padding(8.dp),
                    color = EColors.brand, style = MaterialTheme.typography.labelMedium)
                // Uri.encode escapes the link so its own ?, & or = characters stay inside the data
                // parameter; for example "a?b=c" is sent as "a%3Fb%3Dc".
                AsyncImage(
                    model = "${Config.BRIDGE_API}/qr?data=" + Uri.encode(inviteLink.value),
                    contentDescription = L10n.tr("进群二维码", "Group QR code"),
                    modifier = Modifier.padding(top = 6.dp).size(150.dp).align(Alignment.CenterHorizontally).clip(RoundedCornerShape(10.dp)))
            }
            // 公开目录（仅群主，非频道）
            if (isOwner && !viewModel.isChannel) {
                // This block sits inside the isAdmin check, so an owner sees it only when isAdmin
                // is also true, and never for a channel.
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L10n.tr("🌐 公开目录", "🌐 Public directory"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    Text(if (published.value) L10n.tr("取消发布", "Unpublish") else L10n.tr("发布", "Publish"),
                        // published flips only when the call succeeds; the group's introduction
                        // goes along as its description.
                        modifier = Modifier.clickable(onClick = GroupDirectoryPublishAction(groupInfo, scope, bridge, imToken, myUserID, published, context)).padding(4.dp),
                        color = if (published.value) EColors.danger else EColors.brand,
                        style = MaterialTheme.typography.labelMedium)
                }
                // The hint text follows published, so it changes along with the button label once
                // a publish or unpublish succeeds.
                Text(if (published.value) L10n.tr("任何人可在「发现公开群」搜到本群", "Anyone can find this group in Discover") else L10n.tr("发布后任何人可在「发现公开群」里搜到本群", "Once published, anyone can find this group in Discover"),
                    color = EColors.inkSoft, style = MaterialTheme.typography.labelMedium)
            }
        }
        // 成员 + 退出/解散
        Spacer(Modifier.height(10.dp))
        // Dividers bracket the member list so its fixed-height scroll area reads as separate from
        // the sections above and the action below.
        HorizontalDivider(color = EColors.line)
        // The fixed height gives the member list its own bounded scroll area inside the outer
        // Column. Long-pressing a member the caller may manage opens the management menu.
        LazyColumn(modifier = Modifier.height(180.dp), content = MemberListContent(members, myUserID, isOwner, isAdmin, memberMenuFor, viewModel))
        HorizontalDivider(color = EColors.line)
        // The label and the action both follow isOwner, so the text always matches the operation
        // LeaveGroupAction receives.
        Text(if (isOwner) L10n.tr("解散群聊", "Dismiss group") else L10n.tr("退出群聊", "Leave group"),
            // The owner dismisses the group and everyone else quits it; onLeft runs on success.
            modifier = Modifier.fillMaxWidth().clickable(onClick = LeaveGroupAction(viewModel, isOwner, context, onLeft))
                .padding(vertical = 12.dp),
            color = EColors.danger, style = MaterialTheme.typography.titleMedium)
    }
}
