package com.taltetro.app.im

import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import com.taltetro.app.core.Config
import com.taltetro.app.core.Credentials
import com.taltetro.app.data.Net
import com.taltetro.stubserver.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

/** Runs an IM test body with an overall bound, so a lost SDK callback fails the test instead of hanging it. */
internal fun imTest(body: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000) { body() } }

/** Fresh users; the first is logged into the process-wide IM as the app does after sign-in. */
internal suspend fun loggedIn(vararg names: String): List<Credentials> {
    val users = names.map { TestServer.register(it) }
    IM.login(users[0].userID, users[0].imToken)
    return users
}

/** Starts waiting for an item of [flow] before the step that emits it. */
internal fun <T> CoroutineScope.expect(flow: Flow<T>, pred: (T) -> Boolean): Deferred<T> =
    async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { flow.first(pred) } }

/** Calls the IM API as another user's client would (with [c]'s token); returns the reply's data. */
internal fun imCall(c: Credentials, path: String, vararg kv: Pair<String, Any>): Any? {
    val req = Request.Builder().url(Config.IM_API + path).header("token", c.imToken)
        .post(JSONObject(kv.toMap()).toString().toRequestBody("application/json".toMediaType())).build()
    val env = Net.client.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    check(env.optInt("errCode") == 0) { env.optString("errMsg") }
    return env.opt("data")
}

/** The bytes served at [url]. */
internal fun fetch(url: String): ByteArray =
    Net.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

internal fun tmpFile(name: String, text: String) =
    File(Files.createTempDirectory("im").toFile(), name).apply { writeText(text) }

internal fun conv(a: Credentials, b: Credentials) = Store.singleConversationID(a.userID, b.userID)

/** The call fails with an exception naming the server's error [code]. */
internal suspend fun assertFails(code: Int, block: suspend () -> Unit) {
    val e = runCatching { block() }.exceptionOrNull() ?: throw AssertionError("expected error $code")
    assertTrue(e.toString(), e.message.orEmpty().contains(code.toString()))
}

@RunWith(AppTestRunner::class)
class ImSessionTest {
    private val store get() = TestServer.store

    /** Log in and out; a kick and a token expiry reach the states Root logs out on. */
    @Test fun loginLogoutKickAndExpiry() = imTest {
        val (a) = loggedIn("Ann")
        assertEquals(ConnState.CONNECTED, IM.connState.value)
        assertTrue(store.isOnline(a.userID))
        assertEquals("Ann", IM.selfInfo().nickname)
        IM.logout()
        assertFalse(store.isOnline(a.userID))

        IM.login(a.userID, a.imToken)
        store.kick(a.userID)
        withTimeout(10_000) { IM.connState.first { it == ConnState.KickedOffline } }
        assertFalse(store.isOnline(a.userID))

        // A kick leaves the token valid; an expiry does not.
        IM.login(a.userID, a.imToken)
        store.expireTokens(a.userID)
        withTimeout(10_000) { IM.connState.first { it == ConnState.TokenExpired } }
        assertFails(1501) { IM.selfInfo() }
        assertFails(1501) { IM.login(a.userID, a.imToken) }
    }

    /** Subscribe to and query a peer's online status, hear its changes; typing state both ways. */
    @Test fun onlineStatusAndInputState() = imTest {
        val (a, b) = loggedIn("Ann", "Ben")
        assertEquals(0, IM.onlineSubscribe(listOf(b.userID)).single().status)
        val online = expect(IM.userStatus) { it.userID == b.userID }
        val sid = (imCall(b, "/user/login", "userID" to b.userID) as JSONObject).getString("sessionID")
        assertEquals(1, online.await().status)
        assertEquals(1, IM.onlineQuery(listOf(b.userID)).single().status)

        val id = conv(a, b)
        val typing = expect(IM.inputStates) { it.userID == b.userID }
        imCall(b, "/conversation/input", "conversationID" to id, "focus" to true)
        assertEquals(InputStateEvent(id, b.userID, true), typing.await())
        IM.changeInputStates(id, true)
        val ev = (imCall(b, "/events/poll", "sessionID" to sid, "timeout" to 5000) as JSONArray).getJSONObject(0)
        assertEquals("inputState", ev.getString("type"))
        assertEquals(a.userID, ev.getJSONObject("data").getString("userID"))

        val offline = expect(IM.userStatus) { it.userID == b.userID && it.status == 0 }
        imCall(b, "/user/logout", "sessionID" to sid)
        offline.await()
    }

    /** A file uploads and is served back from the URL IM returns. */
    @Test fun uploadFileReturnsItsUrl() = imTest {
        loggedIn("Ann")
        val f = tmpFile("notes.txt", "hello upload")
        val url = IM.uploadFile(f.absolutePath, "notes.txt")
        assertTrue(url, url.startsWith(TestServer.server.origin()) && url.endsWith("/notes.txt"))
        assertEquals("hello upload", String(fetch(url)))
    }
}
