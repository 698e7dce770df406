/*
 * Runs the account HTTP service. Login and register post the phone, password and Android platform,
 * and tokens turns the reply into a LoginResult. Search posts a keyword with the chat token and
 * maps the returned users array. Every call goes through post, which works on the IO dispatcher
 * and unwraps the reply: an HTTP failure or a non-zero errCode throws IOException, and otherwise
 * the data object is returned.
 */
package com.taltetro.app.data

import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/** 账号服务（Config.CHAT_API）：注册、登录（拿 IM/Chat 两个 token）、搜索用户。 */
class ChatApi {
    /**
     * Filled by tokens from the userID, imToken and chatToken fields of the login or register
     * reply.
     */
    data class LoginResult(val userID: String, val imToken: String, val chatToken: String)
    data class FoundUser(val userID: String, val nickname: String, val faceURL: String)
    data class Bot(val id: String, val name: String)

    /**
     * The getter builds a new list on each read, so the bot names follow the language L10n gives
     * at that moment.
     */
    companion object {
        /** 官方账号，显示在通讯录顶部（名称随当前语言）。 */
        val bots: List<Bot> get() = listOf(
            Bot(Config.AI_BOT_ID, L10n.tr("AI 助手", "AI Assistant")),
            Bot(Config.MGR_BOT_ID, L10n.tr("小管家", "Manager")),
        )
    }

    suspend fun login(phone: String, password: String): LoginResult =
        tokens(post("/account/login", null, JSONObject().put("phoneNumber", phone).put("password", password)
            .put("platform", Config.PLATFORM_ANDROID)))

    suspend fun register(phone: String, password: String, nickname: String): LoginResult =
        tokens(post("/account/register", null, JSONObject().put("phoneNumber", phone).put("password", password)
            .put("nickname", nickname).put("platform", Config.PLATFORM_ANDROID)))

    /** 按 ID、昵称或手机号搜索用户（需 chatToken）。 */
    suspend fun search(chatToken: String, keyword: String): List<FoundUser> {
        // A reply without a users array gives null here, and the search returns an empty list.
        val a = post("/user/search", chatToken, JSONObject().put("keyword", keyword)).optJSONArray("users")
        // When a is null the size is 0, so the lambda never runs and a!! is never reached.
        return List(a?.length() ?: 0) { i ->
            val u = a!!.getJSONObject(i)
            // userID is required, and getString throws JSONException without it; a missing
            // nickname or faceURL becomes an empty string.
            FoundUser(u.getString("userID"), u.optString("nickname"), u.optString("faceURL"))
        }
    }

    /**
     * Each of the three fields is required. Because post returns an empty object when data is
     * absent, such a reply throws JSONException here rather than IOException.
     */
    private fun tokens(d: JSONObject) = LoginResult(d.getString("userID"), d.getString("imToken"), d.getString("chatToken"))

    /** POST JSON on IO; a non-zero errCode throws with the server's errMsg as the message. */
    private suspend fun post(path: String, token: String?, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Login and register pass no token, so the header is sent empty.
        val req = Request.Builder().url(Config.CHAT_API + path).header("token", token ?: "")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        // use closes the response even when one of the checks below throws.
        Net.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            // The body is read whole into a JSONObject; a reply that is not JSON throws
            // JSONException.
            val j = JSONObject(r.body!!.string())
            if (j.optInt("errCode") != 0) throw IOException(j.optString("errMsg"))
            // A successful reply with no data object yields an empty JSONObject.
            j.optJSONObject("data") ?: JSONObject()
        }
    }
}
