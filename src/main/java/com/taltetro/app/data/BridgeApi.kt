package com.taltetro.app.data

import com.taltetro.app.core.Config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import java.io.IOException

/**
 * Client of the bridge API: presence, privacy, account deletion, moments, stars, the public group
 * directory, invite links, group bots, polls, schedules, AI helpers, reports, E2E keys and call
 * tokens. Every call POSTs JSON to `Config.BRIDGE_API + path` (read per call, so a changed server
 * setting applies at once) with the IM token in header `token` and the caller's `userID` in the
 * body. Replies use the envelope `{"errCode":0,"errMsg":"","data":{…}}`; a non-zero errCode throws
 * with errMsg, except in the calls that return a result with `ok`/`error`, which never throw.
 */
class BridgeApi {
    data class MomentLike(val userID: String, val nickname: String)
    data class MomentComment(val userID: String, val nickname: String, val text: String, val createdAt: Long)
    data class MomentPost(
        val id: String, val userID: String, val nickname: String, val faceURL: String?, val createdAt: Long,
        val content: String, val images: List<String>, val likes: List<MomentLike>, val comments: List<MomentComment>,
    )

    /** Levels ("everyone", "contacts", "nobody") per key; a key the server did not send is "everyone". */
    data class Privacy(val levels: Map<String, String> = emptyMap()) {
        fun levelOf(key: String): String = levels[key] ?: "everyone"
    }

    data class StarItem(val id: String, val chatId: String, val senderNickname: String, val contentType: Int, val snapshot: String, val sendTime: Long)
    data class DirectoryItem(val groupID: String, val name: String, val faceURL: String?, val memberCount: Int, val intro: String, val needVerification: Int)
    data class GroupBot(val botID: String, val nick: String, val inGroup: Boolean)
    /** [counts] has one entry per option; [myVote] holds the option indexes I chose. */
    data class Poll(
        val pollID: String, val question: String, val options: List<String>, val counts: List<Int>,
        val multi: Boolean, val anonymous: Boolean, val closed: Boolean, val myVote: List<Int>,
    )
    data class ScheduleItem(val id: String, val recvID: String, val groupID: String, val text: String, val sendAt: Long, val sent: Boolean)
    data class AiMsg(val mine: Boolean, val nick: String, val text: String)
    data class AiSummary(val summary: String, val points: List<String>)
    data class OpResult(val ok: Boolean, val error: String?)
    data class InviteLink(val ok: Boolean, val link: String, val error: String?)
    data class BotJoin(val ok: Boolean, val bindMsg: String, val error: String?)
    data class IceServer(val urls: List<String>, val username: String?, val credential: String?)
    data class CallToken(val wsUrl: String, val token: String, val iceServers: List<IceServer>, val e2eeKey: String?)

    /** Marks [userID] online now; the server keeps the time as last seen. */
    suspend fun presenceBeat(imToken: String, userID: String) { call("/presence/beat", imToken, userID) }

    /** Last-seen times (ms) of those [userIDs] whose showLastSeen level lets me see it. */
    suspend fun presenceGet(imToken: String, myUserID: String, userIDs: List<String>): Map<String, Long> =
        call("/presence/get", imToken, myUserID, JSONObject().put("userIDs", JSONArray(userIDs))).getJSONObject("lastSeen").let { j ->
            j.keys().asSequence().associateWith { j.getLong(it) }
        }

    suspend fun privacyGet(imToken: String, myUserID: String, userIDs: List<String>): Map<String, Privacy> =
        call("/privacy/get", imToken, myUserID, JSONObject().put("userIDs", JSONArray(userIDs))).getJSONObject("privacy").let { j ->
            j.keys().asSequence().associateWith { u -> j.getJSONObject(u).let { p -> Privacy(p.keys().asSequence().associateWith(p::getString)) } }
        }

    suspend fun privacySet(imToken: String, myUserID: String, levels: Map<String, String>) {
        call("/privacy/set", imToken, myUserID, JSONObject().put("levels", JSONObject(levels)))
    }

    /** The server anonymizes the profile, disables login and releases the phone number. */
    suspend fun deleteAccount(imToken: String, userID: String) { call("/account/delete", imToken, userID) }

    /** Posts of me and my friends, newest first. */
    suspend fun momentsFeed(imToken: String, myUserID: String): List<MomentPost> =
        call("/moments/feed", imToken, myUserID).optJSONArray("posts").objects(::momentOf)

    suspend fun momentsCreate(imToken: String, myUserID: String, content: String, images: List<String>): MomentPost =
        momentOf(call("/moments/create", imToken, myUserID, JSONObject().put("content", content).put("images", JSONArray(images))).getJSONObject("post"))

    /** Toggles my like; returns the updated post. */
    suspend fun momentsLike(imToken: String, myUserID: String, postId: String): MomentPost =
        momentOf(call("/moments/like", imToken, myUserID, JSONObject().put("postID", postId)).getJSONObject("post"))

    suspend fun momentsComment(imToken: String, myUserID: String, postId: String, text: String): MomentPost =
        momentOf(call("/moments/comment", imToken, myUserID, JSONObject().put("postID", postId).put("text", text)).getJSONObject("post"))

    /** Only the author may delete a post. */
    suspend fun momentsDelete(imToken: String, myUserID: String, postId: String) {
        call("/moments/delete", imToken, myUserID, JSONObject().put("postID", postId))
    }

    /** Comments on a group message, oldest first. */
    suspend fun commentsList(imToken: String, myUserID: String, groupID: String, clientMsgID: String): List<MomentComment> =
        commentsOf(call("/comments/list", imToken, myUserID, JSONObject().put("groupID", groupID).put("clientMsgID", clientMsgID)))

    /** Adds my comment; returns the updated list. */
    suspend fun commentsAdd(imToken: String, myUserID: String, groupID: String, clientMsgID: String, text: String): List<MomentComment> =
        commentsOf(call("/comments/add", imToken, myUserID, JSONObject().put("groupID", groupID).put("clientMsgID", clientMsgID).put("text", text)))

    /** Comment count per message. */
    suspend fun commentsCount(imToken: String, myUserID: String, groupID: String, clientMsgIDs: List<String>): Map<String, Int> {
        val c = call("/comments/count", imToken, myUserID, JSONObject().put("groupID", groupID).put("clientMsgIDs", JSONArray(clientMsgIDs)))
            .getJSONObject("counts")
        return clientMsgIDs.associateWith { c.optInt(it) }
    }

    suspend fun starAdd(imToken: String?, myUserID: String?, item: StarItem) {
        call("/stars/add", imToken, myUserID, JSONObject().put("id", item.id).put("chatId", item.chatId)
            .put("senderNickname", item.senderNickname).put("contentType", item.contentType)
            .put("snapshot", item.snapshot).put("sendTime", item.sendTime))
    }

    /** My saved messages, newest saved first. */
    suspend fun starList(imToken: String, myUserID: String): List<StarItem> =
        call("/stars/list", imToken, myUserID).optJSONArray("items").objects {
            StarItem(it.getString("id"), it.optString("chatId"), it.optString("senderNickname"), it.optInt("contentType"), it.optString("snapshot"), it.optLong("sendTime"))
        }

    suspend fun starRemove(imToken: String, myUserID: String, id: String) { call("/stars/remove", imToken, myUserID, JSONObject().put("id", id)) }

    /** Public groups whose name, groupID or intro contains [query] (all of them for a blank query). */
    suspend fun directoryList(imToken: String, myUserID: String, query: String): List<DirectoryItem> =
        call("/directory/list", imToken, myUserID, JSONObject().put("query", query)).optJSONArray("groups").objects(::directoryItemOf)

    /** Publishes or withdraws [groupID] (owner only); a blank [name] or [desc] keeps the group's own. */
    suspend fun groupPublish(imToken: String, myUserID: String, groupID: String, publish: Boolean, name: String, desc: String): OpResult =
        result("/directory/publish", imToken, myUserID, JSONObject().put("groupID", groupID).put("publish", publish).put("name", name).put("intro", desc))
            .let { OpResult(it.ok, it.error) }

    suspend fun directoryPublish(imToken: String, myUserID: String, groupID: String, intro: String) { groupPublish(imToken, myUserID, groupID, true, "", intro).let { need(it.ok, it.error) } }

    suspend fun directoryUnpublish(imToken: String, myUserID: String, groupID: String) { groupPublish(imToken, myUserID, groupID, false, "", "").let { need(it.ok, it.error) } }

    /**
     * [action] "generate" makes a new link (an older one stops working), "revoke" drops it, "get"
     * reads the current one ("" when none). Admins and the owner only.
     */
    suspend fun groupInviteLink(imToken: String, myUserID: String, groupID: String, action: String): InviteLink =
        result("/invite/link", imToken, myUserID, JSONObject().put("groupID", groupID).put("action", action))
            .let { InviteLink(it.ok, it.data.optString("link"), it.error) }

    suspend fun inviteCreate(imToken: String, myUserID: String, groupID: String): InviteLink =
        groupInviteLink(imToken, myUserID, groupID, "generate").also { need(it.ok, it.error) }

    suspend fun inviteRevoke(imToken: String, myUserID: String, groupID: String) {
        groupInviteLink(imToken, myUserID, groupID, "revoke").let { need(it.ok, it.error) }
    }

    /** The group an invite code points to. */
    suspend fun inviteResolve(imToken: String, myUserID: String, code: String): DirectoryItem =
        directoryItemOf(call("/invite/resolve", imToken, myUserID, JSONObject().put("code", code)).getJSONObject("group"))

    /** Joins the group of [code] at once (the link stands for the admins' approval); returns its groupID. */
    suspend fun inviteJoin(imToken: String, myUserID: String, code: String): String =
        call("/invite/join", imToken, myUserID, JSONObject().put("code", code)).getString("groupID")

    /** The official bots, each with whether it is a member of [groupID]. */
    suspend fun groupBots(imToken: String, myUserID: String, groupID: String): List<GroupBot> =
        call("/bots/list", imToken, myUserID, JSONObject().put("groupID", groupID)).optJSONArray("bots").objects(::botOf)

    /** Adds or removes a bot (admins only); returns the bots of the group afterwards. */
    suspend fun groupBotSet(imToken: String, myUserID: String, groupID: String, botID: String, add: Boolean): List<GroupBot> =
        botSet(imToken, myUserID, groupID, botID, add).let { need(it.ok, it.error); it.data.optJSONArray("bots").objects(::botOf) }

    suspend fun removeBotFromGroup(imToken: String, myUserID: String, botID: String, groupID: String): OpResult =
        botSet(imToken, myUserID, groupID, botID, false).let { OpResult(it.ok, it.error) }

    /** Adds the AI bot; [BotJoin.bindMsg] is what the bot says on joining. */
    suspend fun joinAiBot(imToken: String, myUserID: String, groupID: String): BotJoin =
        botSet(imToken, myUserID, groupID, Config.AI_BOT_ID, true).let { BotJoin(it.ok, it.data.optString("bindMsg"), it.error) }

    /** Adds the manager bot; returns its greeting, or the error text when it failed. */
    suspend fun addBotToGroup(imToken: String, myUserID: String, groupID: String): String =
        botSet(imToken, myUserID, groupID, Config.MGR_BOT_ID, true).let { it.error ?: it.data.optString("bindMsg") }

    /** Returns the new poll's ID. */
    suspend fun pollCreate(imToken: String, myUserID: String, question: String, options: List<String>, multi: Boolean, anonymous: Boolean): String =
        call("/poll/create", imToken, myUserID, JSONObject().put("question", question).put("options", JSONArray(options))
            .put("multi", multi).put("anonymous", anonymous)).getString("pollID")

    /** Replaces my vote with [options] (indexes); returns the poll with the new counts. */
    suspend fun pollVote(imToken: String, myUserID: String, pollID: String, options: List<Int>): Poll =
        pollOf(call("/poll/vote", imToken, myUserID, JSONObject().put("pollID", pollID).put("options", JSONArray(options))).getJSONObject("poll"))

    /** Only the creator may close a poll. */
    suspend fun pollClose(imToken: String, myUserID: String, pollID: String): Poll =
        pollOf(call("/poll/close", imToken, myUserID, JSONObject().put("pollID", pollID)).getJSONObject("poll"))

    suspend fun pollGet(imToken: String, myUserID: String, pollID: String): Poll =
        pollOf(call("/poll/get", imToken, myUserID, JSONObject().put("pollID", pollID)).getJSONObject("poll"))

    /** The server sends [text] as me to [recvID] or [groupID] (the other is "") at [sendAtMs]. */
    suspend fun scheduleCreate(imToken: String, myUserID: String, recvID: String, groupID: String, text: String, sendAtMs: Long): ScheduleItem =
        scheduleOf(call("/schedule/create", imToken, myUserID, JSONObject().put("recvID", recvID).put("groupID", groupID)
            .put("text", text).put("sendAt", sendAtMs)).getJSONObject("item"))

    /** My scheduled messages, soonest first, with the ones already sent. */
    suspend fun scheduleList(imToken: String, myUserID: String): List<ScheduleItem> =
        call("/schedule/list", imToken, myUserID).optJSONArray("items").objects(::scheduleOf)

    suspend fun aiSummary(imToken: String, myUserID: String, msgs: List<AiMsg>): AiSummary =
        call("/ai/summary", imToken, myUserID, JSONObject().put("messages", JSONArray(msgs.map {
            JSONObject().put("mine", it.mine).put("nick", it.nick).put("text", it.text)
        }))).let { AiSummary(it.optString("summary"), it.optJSONArray("points").strings()) }

    suspend fun aiTranslate(imToken: String?, myUserID: String?, text: String): String =
        call("/ai/translate", imToken, myUserID, JSONObject().put("text", text)).getString("text")

    /** Transcribes the voice file at [url]. */
    suspend fun aiTranscribe(imToken: String, myUserID: String, url: String): String =
        call("/ai/transcribe", imToken, myUserID, JSONObject().put("url", url)).getString("text")

    /** Reply suggestions (chips) for the last message I received. */
    suspend fun aiReplies(imToken: String, myUserID: String, lastText: String): List<String> =
        call("/ai/replies", imToken, myUserID, JSONObject().put("text", lastText)).optJSONArray("replies").strings()

    /** Reports [targetID] (a user or group), or one message of it when [clientMsgID] is not blank. */
    suspend fun report(imToken: String, myUserID: String, targetID: String, clientMsgID: String, reason: String) {
        call("/report", imToken, myUserID, JSONObject().put("targetID", targetID).put("clientMsgID", clientMsgID).put("reason", reason))
    }

    /** Publishes my public key for secret chats. */
    suspend fun keysPublish(imToken: String, userID: String, publicKey: String) {
        call("/keys/publish", imToken, userID, JSONObject().put("publicKey", publicKey))
    }

    /** Public keys of those [userIDs] that published one. */
    suspend fun keysGet(imToken: String, userID: String, userIDs: List<String>): Map<String, String> =
        call("/keys/get", imToken, userID, JSONObject().put("userIDs", JSONArray(userIDs))).getJSONObject("keys").let { j ->
            j.keys().asSequence().associateWith(j::getString)
        }

    /** A LiveKit token for [room]; every participant of one room gets the same e2eeKey. */
    suspend fun callToken(imToken: String, userID: String, room: String): CallToken =
        call("/call/token", imToken, userID, JSONObject().put("room", room)).let { j ->
            CallToken(j.getString("wsUrl"), j.getString("token"), j.optJSONArray("iceServers").objects {
                IceServer(it.optJSONArray("urls").strings(), it.optString("username").ifEmpty { null }, it.optString("credential").ifEmpty { null })
            }, j.optString("e2eeKey").ifEmpty { null })
        }

    /** Outcome of a call whose caller reads ok/error instead of catching. */
    private class Reply(val ok: Boolean, val error: String?, val data: JSONObject)

    private suspend fun botSet(imToken: String, myUserID: String, groupID: String, botID: String, add: Boolean): Reply =
        result("/bots/set", imToken, myUserID, JSONObject().put("groupID", groupID).put("botID", botID).put("add", add))

    private suspend fun result(path: String, imToken: String?, userID: String?, body: JSONObject): Reply =
        runCatching { call(path, imToken, userID, body) }
            .fold({ Reply(true, null, it) }, { Reply(false, it.message ?: it.toString(), JSONObject()) })

    private fun need(ok: Boolean, error: String?) { if (!ok) throw IOException(error) }

    /** POSTs [body] plus the userID on the IO dispatcher; returns `data`, throws with errMsg on a non-zero errCode. */
    private suspend fun call(path: String, imToken: String?, userID: String?, body: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(Config.BRIDGE_API + path).header("token", imToken ?: "")
                .post(body.put("userID", userID ?: "").toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            Net.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                val j = JSONObject(r.body!!.string())
                if (j.optInt("errCode") != 0) throw IOException(j.optString("errMsg"))
                j.optJSONObject("data") ?: JSONObject()
            }
        }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

    private fun <T> JSONArray?.objects(f: (JSONObject) -> T): List<T> = if (this == null) emptyList() else List(length()) { f(getJSONObject(it)) }

    private fun momentOf(j: JSONObject) = MomentPost(
        j.getString("id"), j.getString("userID"), j.optString("nickname"), j.optString("faceURL").ifEmpty { null },
        j.optLong("createdAt"), j.optString("content"), j.optJSONArray("images").strings(),
        j.optJSONArray("likes").objects { MomentLike(it.getString("userID"), it.optString("nickname")) },
        commentsOf(j),
    )

    private fun commentsOf(j: JSONObject) =
        j.optJSONArray("comments").objects { MomentComment(it.getString("userID"), it.optString("nickname"), it.optString("text"), it.optLong("createdAt")) }

    private fun directoryItemOf(j: JSONObject) = DirectoryItem(
        j.getString("groupID"), j.optString("name"), j.optString("faceURL").ifEmpty { null },
        j.optInt("memberCount"), j.optString("intro"), j.optInt("needVerification"),
    )

    private fun botOf(j: JSONObject) = GroupBot(j.getString("botID"), j.optString("nick"), j.optBoolean("inGroup"))

    private fun pollOf(j: JSONObject) = Poll(
        j.getString("pollID"), j.optString("question"), j.optJSONArray("options").strings(),
        j.optJSONArray("counts").let { a -> if (a == null) emptyList() else List(a.length()) { a.getInt(it) } },
        j.optBoolean("multi"), j.optBoolean("anonymous"), j.optBoolean("closed"),
        j.optJSONArray("myVote").let { a -> if (a == null) emptyList() else List(a.length()) { a.getInt(it) } },
    )

    private fun scheduleOf(j: JSONObject) = ScheduleItem(
        j.getString("id"), j.optString("recvID"), j.optString("groupID"), j.optString("text"), j.optLong("sendAt"), j.optBoolean("sent"),
    )
}
