package com.taltetro.app.chat

import com.taltetro.app.AppTestRunner
import com.taltetro.app.core.Credentials
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.E2E
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ExtrasSecretTest : XBase() {
    private val bridge = BridgeApi()

    /** [from] sends [text] sealed for [to], as the peer's app does. */
    private fun sealed(from: Credentials, to: Credentials, text: String) {
        val m = runBlocking { E2E.buildSecretEnvelope(app, bridge, from.imToken, from.userID, to.userID, JSONObject().put("kind", "text").put("text", text)) }!!
        store.sendCustom(from.userID, to.userID, null, m.customElem.data, "", "")
    }

    /**
     * Secret chat on: the peer decrypts what I send and I read what it seals; both see one safety code. The peer's
     * key changes: nothing goes out until I accept it. Off again: plain text.
     */
    @Test fun secretChatKeyChangeAndSafetyCode() {
        val (a, b) = users("Ann", "Bea")
        runBlocking { E2E.ensureKeys(app, bridge, b.imToken, b.userID) }
        pairChat(a, b)
        val secrets = { customs(b, conv(a, b)).filter { it.optString("taltetroType") == "secret" && it.optString("from") == a.userID } }
        tap("Enable secret chat (E2EE)")
        rule.waitFor(what = "secret mode") { has(desc = "Turn off secret chat") }
        send("Top secret")
        rule.waitFor(what = "sealed message") { secrets().size == 1 }
        assertFalse(seen(b, conv(a, b)).toString().contains("Top secret"))
        assertEquals("Top secret", E2E.decrypt(app, b.userID, secrets()[0])!!.getString("text"))
        sealed(b, a, "Roger that")
        rule.waitText("🔒 Roger that")

        tap("Safety code")
        val code = runBlocking { E2E.safetyCode(app, bridge, b.imToken, b.userID, a.userID) }!!
        inDialog(code)
        click("Close", exact = true)

        // The peer's device gets a new key and writes with it.
        app.getSharedPreferences("e2e", 0).edit().remove("pub_${b.userID}").remove("priv_${b.userID}").commit()
        runBlocking { E2E.ensureKeys(app, bridge, b.imToken, b.userID) }
        sealed(b, a, "New phone")
        rule.waitText("🔒 New phone")
        rule.waitText("Their key changed")
        send("Still there?")
        toast("Encryption failed")
        assertEquals(1, secrets().size)
        click("Accept", exact = true)
        rule.waitFor(what = "banner gone") { !has(text = "Their key changed") }
        send("Yes")
        rule.waitFor(what = "sealed for the new key") { secrets().size == 2 }
        assertEquals("Yes", E2E.decrypt(app, b.userID, secrets()[1])!!.getString("text"))

        tap("Turn off secret chat")
        send("Plain again")
        rule.waitFor(what = "plain text") { seen(b, conv(a, b)).any { it.optJSONObject("textElem")?.optString("content") == "Plain again" } }
    }

    /** Blocking asks first (cancel keeps the peer), blocks on the server so the peer's messages bounce; unblocking lets them in. */
    @Test fun blockAfterConfirmAndUnblock() {
        val (a, b) = users("Ann", "Bea")
        pairChat(a, b)
        tap("Block user")
        click("Cancel", exact = true)
        assertFalse(store.blocked(a.userID, b.userID))
        tap("Block user")
        inDialog("Block this user?")
        click("Block", exact = true)
        toast("Blocked")
        assertTrue(store.blocked(a.userID, b.userID))
        assertTrue(runCatching { store.sendText(b.userID, a.userID, null, "let me in") }.isFailure)
        tap("Unblock")
        toast("Unblocked")
        rule.waitFor { has(desc = "Block user") }
        assertFalse(store.blocked(a.userID, b.userID))
        store.sendText(b.userID, a.userID, null, "thanks")
        rule.waitText("thanks")
    }
}
