/*
 * Drives one user's chat screen against the stub server's store to check sending: delivery marks,
 * silent send, quoting, editing and resending after a refusal. Each test registers users and seeds
 * a message from the peer. It then launches the app as the first user, opens the chat, acts
 * through the UI and checks what the store holds for the peer. Helpers such as users, launch,
 * open, send, menu, last and convOf come from ChatTestBase.
 */
package com.taltetro.app.chat

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taltetro.app.AppTestRunner
import com.taltetro.app.im.imCall
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp", shadows = [AnyThreadToast::class])
class ChatSendTest : ChatTestBase() {

    /** A text shows pending while the server is busy, then sent, then read once the peer reads it; a silent one has no push text. */
    @Test fun sendTextMarksAndSilentSend() {
        val (a, b) = users("Ann", "Ben")
        // Ben writes first, so Ann has a conversation titled Ben to open.
        store.sendText(b.userID, a.userID, null, "hi Ann")
        launch(a, "Ben")
        open("Ben")
        // The send runs while the test holds the store's monitor, so the ⏳ mark can be seen before
        // the send completes; after the block exits the reply can land and the mark becomes ✓.
        synchronized(store) {
            send("hello Ben")
            rule.waitText("⏳")
        }
        rule.waitText("✓")
        // The last message Ben can see in the conversation must be Ann's text, which proves it
        // reached the store and not only the screen.
        val got = store.visibleMessages(b.userID, convOf(a, b)).last()
        assertEquals("hello Ben", got.getJSONObject("textElem").getString("content"))
        // Ben marks the conversation read through an IM call, outside the UI; Ann's screen must
        // then turn the mark into the read form.
        imCall(b, "/msg/read", "conversationID" to convOf(a, b))
        rule.waitText("✓✓ Read")

        rule.onNodeWithContentDescription("More").performClick()
        // The toggle's label shows its state, so tapping "Silent send: off" switches it on; the
        // send button is then described "Send silently".
        rule.waitText("Silent send: off").performClick()
        type("quiet one")
        rule.onNodeWithContentDescription("Send silently").performClick()
        rule.waitFor(what = "silent message") { last(a, b).optJSONObject("textElem")?.optString("content") == "quiet one" }
        // A silent message carries an empty push description and the ex JSON {"silent":true};
        // comparing both as one pair shows both values if either is wrong.
        assertEquals("" to """{"silent":true}""", last(a, b).getJSONObject("offlinePushInfo").getString("desc") to last(a, b).getString("ex"))
    }

    /** Quote a message, then edit my reply: the input starts from its text and the peer gets the edit. */
    @Test fun replyThenEdit() {
        val (a, b) = users("Ann", "Ben")
        val q = store.sendText(b.userID, a.userID, null, "lunch at noon?")
        launch(a, "Ben")
        open("Ben")
        menu("lunch at noon?", "Quote")
        rule.waitText("↩ Ben: lunch at noon?")
        send("sounds good")
        // The wait labelled quote looks for contentType 114 on the newest message.
        rule.waitFor(what = "quote") { last(a, b).optInt("contentType") == 114 }
        val quote = last(a, b).getJSONObject("quoteElem")
        // The reply's quoteElem keeps its own text and names the quoted message by clientMsgID,
        // tying it to Ben's question.
        assertEquals("sounds good" to q.getString("clientMsgID"), quote.getString("text") to quote.getJSONObject("quoteMessage").getString("clientMsgID"))

        menu("sounds good", "Edit")
        rule.waitText("✏️ Editing message")
        // Edit mode preloads the input with the old text, so it is cleared before the new text is
        // typed.
        assertEquals("sounds good", input())
        clear()
        send("sounds great")
        rule.waitText("sounds great"); rule.waitText("edited")
        // The edit reaches Ben as a custom message (contentType 110) whose customElem data is a
        // JSON string.
        rule.waitFor(what = "edit at the peer") { last(a, b).optInt("contentType") == 110 }
        val edit = JSONObject(last(a, b).getJSONObject("customElem").getString("data"))
        // The edit's targetClientMsgID must equal the clientMsgID of last(a, b, 1), the entry the
        // test takes as the reply being edited.
        assertEquals(listOf("edit", last(a, b, 1).getString("clientMsgID"), "sounds great"),
            listOf(edit.getString("taltetroType"), edit.getString("targetClientMsgID"), edit.getString("text")))
    }

    /** A send the server refuses is marked failed; a tap sends it again once it can go through. */
    @Test fun retryFailedSend() {
        val (a, b) = users("Ann", "Ben")
        // Ben's message is stored before the block, so the conversation exists for Ann.
        store.sendText(b.userID, a.userID, null, "call me")
        store.setBlocked(b.userID, a.userID, true)
        launch(a, "Ben")
        open("Ben")
        send("are you there")
        rule.waitText("❗ Failed, tap to resend")
        // The refused text never reached the store: the newest message is still Ben's.
        assertEquals("call me", last(a, b).getJSONObject("textElem").getString("content"))
        store.setBlocked(b.userID, a.userID, false)
        rule.onNodeWithText("❗ Failed, tap to resend").performClick()
        rule.waitFor(what = "resent") { last(a, b).optJSONObject("textElem")?.optString("content") == "are you there" }
        // Every failed mark must go away once the resend succeeds.
        rule.waitFor { count("❗ Failed") == 0 }
    }
}
