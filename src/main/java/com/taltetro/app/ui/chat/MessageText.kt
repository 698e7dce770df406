package com.taltetro.app.ui.chat

import com.taltetro.app.core.L10n
import com.taltetro.app.im.Protocol

import io.openim.android.sdk.models.Message

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The message's own text (text and quote messages), else its one-line summary. */
internal fun textOf(msg: Message): String = when (msg.contentType) {
    101 -> msg.textElem?.content
    114 -> msg.quoteElem?.text
    else -> null
} ?: briefOf(msg)

/** The text inside a decrypted secret payload (`{"kind":"text","text":…}`); null when there is none. */
internal fun secretPlainOf(raw: String?): String? =
    raw?.let { runCatching { JSONObject(it).optString("text") }.getOrNull() }?.ifEmpty { null }

/** A one-line summary of any message, for pins, stars and the reply bar. */
internal fun briefOf(msg: Message): String = when (msg.contentType) {
    101 -> msg.textElem?.content ?: ""
    114 -> msg.quoteElem?.text ?: ""
    102 -> L10n.tr("[图片]", "[Photo]")
    103 -> L10n.tr("[语音]", "[Voice]")
    104 -> L10n.tr("[视频]", "[Video]")
    105 -> L10n.tr("[文件] ", "[File] ") + (msg.fileElem?.fileName ?: "")
    110 -> Protocol.payloadOf(msg).let { p ->
        when (p?.optString("taltetroType")) {
            "poll" -> L10n.tr("[投票] ", "[Poll] ") + p.optString("question")
            "card" -> L10n.tr("[名片] ", "[Contact] ") + p.optString("nickname")
            "viewonce" -> L10n.tr("[阅后即焚]", "[View once]")
            "secret" -> L10n.tr("[密聊消息]", "[Secret message]")
            else -> msg.customElem?.description ?: L10n.tr("[消息]", "[Message]")
        }
    }
    else -> L10n.tr("[消息]", "[Message]")
}

/** Whether two times (ms) fall on the same local calendar day. */
internal fun sameDay(a: Long, b: Long): Boolean {
    val x = Calendar.getInstance().apply { timeInMillis = a }
    val y = Calendar.getInstance().apply { timeInMillis = b }
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

/** The day divider text: today, yesterday, or the date. */
internal fun dayLabel(ms: Long): String {
    val now = System.currentTimeMillis()
    return when {
        sameDay(ms, now) -> L10n.tr("今天", "Today")
        sameDay(ms, now - 86_400_000) -> L10n.tr("昨天", "Yesterday")
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ms))
    }
}

/** "Last seen …" for the header; plain "offline" when the time is unknown or the peer hides it. */
internal fun fmtLastSeen(ms: Long?): String {
    if (ms == null || ms <= 0) return L10n.tr("离线", "offline")
    val min = (System.currentTimeMillis() - ms) / 60_000
    return when {
        min < 1 -> L10n.tr("刚刚在线", "last seen just now")
        min < 60 -> L10n.tr("$min 分钟前在线", "last seen $min min ago")
        sameDay(ms, System.currentTimeMillis()) -> L10n.tr("今天 ", "last seen today at ") + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
        else -> L10n.tr("最后在线 ", "last seen ") + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
    }
}

/** The lazy-list key of a message row: its clientMsgID, or its position while it has none. */
internal object MessageKeyLambda : (Int, Message) -> Any {
    override fun invoke(i: Int, m: Message): Any = m.clientMsgID ?: "#$i"
}
