package com.taltetro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.Protocol
import com.taltetro.app.ui.theme.EColors

import io.openim.android.sdk.models.Message

import org.json.JSONObject

/**
 * The inside of a bubble. An edit or a decrypted secret replaces the message's own content; custom messages
 * show their card (poll, contact, view-once), media show a preview the row opens on tap.
 */
@Composable
internal fun MessageBody(
    m: Message, mine: Boolean, edited: String?, secret: String?, polls: Map<String, BridgeApi.Poll>, bridge: BridgeApi,
    imToken: String, myUserID: String, onSecret: () -> Unit, onViewed: () -> Unit,
) {
    val color = if (mine) EColors.BubbleMineText else EColors.Ink
    val p = Protocol.payloadOf(m)
    val env = secret?.let { runCatching { JSONObject(it) }.getOrNull() }
    when {
        edited != null -> BodyText(edited, color)
        env?.optString("kind") == "viewonce" -> ViewOnceCard(env, color, onSecret, onViewed)
        secret != null -> BodyText("🔒 " + (secretPlainOf(secret) ?: ""), color)
        p != null -> when (p.optString("taltetroType")) {
            "poll" -> PollCard(polls[p.optString("pollID")], p.optString("question"), mine, bridge, imToken, myUserID, color)
            "card" -> ContactCard(p, myUserID, color)
            "secret" -> Text(L10n.tr("🔒 密聊消息（无法解密，点此查看）", "🔒 Secret message (can't decrypt, tap)"),
                Modifier.clickable(onClick = onSecret), color = color)
            else -> BodyText(briefOf(m), color)
        }
        m.contentType == 114 -> Column {
            val q = m.quoteElem?.quoteMessage
            Text((q?.senderNickname ?: "") + ": " + (q?.let(::briefOf) ?: ""),
                Modifier.background(Color.Black.copy(alpha = 0.06f), RoundedCornerShape(6.dp)).padding(6.dp),
                style = MaterialTheme.typography.labelSmall, color = color, maxLines = 2)
            BodyText(m.quoteElem?.text ?: "", color)
        }
        m.contentType == 102 -> AsyncImage(imageUrlOf(m), L10n.tr("图片", "Photo"),
            Modifier.size(180.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        m.contentType == 103 -> Text("▶ 🎤 ${m.soundElem?.duration ?: 0}″", color = color)
        m.contentType == 104 -> Box(contentAlignment = Alignment.Center) {
            // A round video (ex {"round": true}) shows as a circle.
            val round = runCatching { JSONObject(m.ex ?: "").optBoolean("round") }.getOrDefault(false)
            AsyncImage(m.videoElem?.snapshotUrl?.ifBlank { null } ?: m.videoElem?.snapshotPath, L10n.tr("视频", "Video"),
                Modifier.size(if (round) 160.dp else 180.dp).clip(if (round) CircleShape else RoundedCornerShape(8.dp)).background(Color.Black),
                contentScale = ContentScale.Crop)
            Text("▶ ${m.videoElem?.duration ?: 0}″", color = Color.White)
        }
        m.contentType == 105 -> Text("📄 ${m.fileElem?.fileName ?: ""} · ${(m.fileElem?.fileSize ?: 0) / 1024} KB", color = color)
        else -> Column {
            BodyText(textOf(m), color)
            Protocol.effectOf(m)?.let { Text("✨ $it", style = MaterialTheme.typography.labelSmall, color = color) }
        }
    }
}

@Composable
private fun BodyText(text: String, color: Color) = Text(markdownOf(text), color = color, style = MaterialTheme.typography.bodyLarge)

/** `**bold**` and `*italic*` as styled text, the markers dropped. */
internal fun markdownOf(s: String): AnnotatedString = buildAnnotatedString {
    var at = 0
    Regex("""\*\*(.+?)\*\*|\*(.+?)\*""").findAll(s).forEach { r ->
        append(s.substring(at, r.range.first))
        val bold = r.groupValues[1].isNotEmpty()
        withStyle(if (bold) SpanStyle(fontWeight = FontWeight.Bold) else SpanStyle(fontStyle = FontStyle.Italic)) {
            append(if (bold) r.groupValues[1] else r.groupValues[2])
        }
        at = r.range.last + 1
    }
    append(s.substring(at))
}
