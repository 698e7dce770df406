package com.taltetro.app.im

import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n

import io.openim.android.sdk.models.Message

import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own formats on top of IM. Custom messages carry JSON in customElem.data with "taltetroType":
 *  - "edit":     targetClientMsgID, text: replaces the target's text
 *  - "reaction": targetClientMsgID, key (emoji), add: sets or clears the sender's reaction
 *  - "poll":     pollID, question: a poll card (its state comes from BridgeApi.pollGet)
 *  - "card":     userID, nickname, faceURL: a contact card
 *  - "viewonce": kind "viewonce", url, key, iv, mime, fileName, mediaKind, ttl: a view-once blob sent outside E2E
 *  - "secret":   an end-to-end envelope (see [E2E]); its inner JSON has "kind" text / edit / viewonce
 * A text may carry ex {"effect": name} (full-screen effect), a video ex {"round": true}.
 * A group's config lives in its ex JSON: "pinned" (array of [PinnedEntry]) and "slowMode" (seconds).
 */
object Protocol {
    /** A pinned group message with a summary of at most 120 characters. */
    data class PinnedEntry(val clientMsgID: String, val summary: String, val by: String, val ts: Long)

    /** The JSON of a custom message, or null for any other message. */
    fun payloadOf(m: Message): JSONObject? =
        if (m.contentType != 110) null else runCatching { JSONObject(m.customElem?.data ?: "") }.getOrNull()

    /** The "taltetroType" of a custom message, or null. */
    fun typeOf(m: Message): String? = payloadOf(m)?.optString("taltetroType")

    /** The effect named in a message's ex, or null. */
    fun effectOf(m: Message): String? =
        runCatching { JSONObject(m.ex ?: "").optString("effect") }.getOrNull()?.ifEmpty { null }

    private fun custom(type: String, p: JSONObject, desc: String = L10n.tr("新消息", "New message")): Message =
        IM.createCustom(p.put("taltetroType", type).toString(), "", desc)

    fun buildEdit(targetClientMsgID: String, text: String): Message =
        custom("edit", JSONObject().put("targetClientMsgID", targetClientMsgID).put("text", text))

    fun buildReaction(targetClientMsgID: String, key: String, add: Boolean): Message =
        custom("reaction", JSONObject().put("targetClientMsgID", targetClientMsgID).put("key", key).put("add", add))

    fun buildPollMessage(pollID: String, question: String): Message =
        custom("poll", JSONObject().put("pollID", pollID).put("question", question), L10n.tr("[投票] ", "[Poll] ") + question)

    fun buildCard(userID: String, nickname: String, faceURL: String): Message =
        custom("card", JSONObject().put("userID", userID).put("nickname", nickname).put("faceURL", faceURL), L10n.tr("[名片]", "[Contact]"))

    fun buildViewOnce(env: JSONObject): Message = custom("viewonce", JSONObject(env.toString()), L10n.tr("[阅后即焚]", "[View once]"))

    /** A group's config from its ex; an ex that is not JSON is kept under "raw". */
    fun groupConfig(ex: String?): JSONObject =
        if (ex.isNullOrBlank()) JSONObject() else runCatching { JSONObject(ex) }.getOrElse { JSONObject().put("raw", ex) }

    fun pinnedOf(ex: String?): List<PinnedEntry> = pinnedIn(groupConfig(ex))

    private fun pinnedIn(c: JSONObject): List<PinnedEntry> = c.optJSONArray("pinned").let { a ->
        if (a == null) emptyList() else List(a.length()) { i ->
            a.getJSONObject(i).let { PinnedEntry(it.optString("clientMsgID"), it.optString("summary"), it.optString("by"), it.optLong("ts")) }
        }
    }

    fun slowModeOf(ex: String?): Int = groupConfig(ex).optInt("slowMode")

    /** Channels carry [Config.CHANNEL_EX] (or the older marker) in their ex. */
    fun isChannel(ex: String?): Boolean = ex != null && (ex.contains(Config.CHANNEL_EX) || ex.contains(Config.CHANNEL_EX_LEGACY))

    /** Reads the group's ex afresh, changes it and writes it back, so other keys stay. */
    private suspend fun updateGroupConfig(groupID: String, change: (JSONObject) -> Unit) {
        val c = groupConfig(IM.groupsInfo(listOf(groupID)).firstOrNull()?.ex)
        change(c)
        IM.setGroupEx(groupID, c.toString())
    }

    suspend fun pinMessageInGroup(groupID: String, entry: PinnedEntry) = updateGroupConfig(groupID) { c ->
        val list = pinnedIn(c).filter { it.clientMsgID != entry.clientMsgID } + entry
        c.put("pinned", JSONArray(list.map {
            JSONObject().put("clientMsgID", it.clientMsgID).put("summary", it.summary).put("by", it.by).put("ts", it.ts)
        }))
    }

    suspend fun unpinMessageInGroup(groupID: String, clientMsgID: String) = updateGroupConfig(groupID) { c ->
        val a = c.optJSONArray("pinned") ?: return@updateGroupConfig
        c.put("pinned", JSONArray((0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("clientMsgID") != clientMsgID }))
    }

    suspend fun setSlowMode(groupID: String, seconds: Int) = updateGroupConfig(groupID) { it.put("slowMode", seconds) }
}
