package com.taltetro.app.chat

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.taltetro.app.AppTestRunner
import com.taltetro.app.im.imCall
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp", shadows = [AnyThreadToast::class])
class ChatRulesTest : ChatTestBase() {

    /** Long-presses [text] and answers which of [items] its menu offers; closes it with Copy. */
    private fun offers(text: String, vararg items: String): List<String> {
        rule.waitText(text).performTouchInput { longClick() }
        rule.waitText("Copy")
        return items.filter { count(it) > 0 }.also { rule.onNodeWithText("Copy").performClick() }
    }

    /** Only my messages can be edited or revoked, only others' reported; a group admin revokes a member's message. */
    @Test fun menuFollowsAuthorAndRole() {
        val (a, b, c) = users("Ann", "Ben", "Cat")
        store.sendText(b.userID, a.userID, null, "from Ben")
        val gid = store.createGroup(b.userID, "Crew", listOf(c.userID), listOf(a.userID), 2).groupID
        val spam = store.sendText(c.userID, null, gid, "buy now").getString("clientMsgID")
        launch(a, "Crew")
        open("Ben")
        send("from Ann")
        assertEquals(listOf("Report"), offers("from Ben", "Edit", "Revoke", "Report"))
        assertEquals(listOf("Edit", "Revoke"), offers("from Ann", "Edit", "Revoke", "Report"))
        back()
        open("Crew")
        menu("buy now", "Revoke")
        rule.waitText("You revoked a message")
        rule.waitFor(what = "revoked on the server") { store.message(Store.groupConversationID(gid), spam).optInt("contentType") == 2101 }
    }

    /** The peer's edit replaces the text and is found by search; reactions count per user and my second tap takes mine back. */
    @Test fun peerEditAndReactionToggle() {
        val (a, b) = users("Ann", "Ben")
        val id = store.sendText(b.userID, a.userID, null, "meet at five").getString("clientMsgID")
        fun custom(data: JSONObject) = store.sendCustom(b.userID, a.userID, null, data.toString(), "", "")
        custom(JSONObject().put("taltetroType", "edit").put("targetClientMsgID", id).put("text", "meet at six"))
        custom(JSONObject().put("taltetroType", "reaction").put("targetClientMsgID", id).put("key", "👍").put("add", true))
        store.sendText(b.userID, a.userID, null, "other note")
        launch(a, "Ben")
        open("Ben")
        rule.waitText("meet at six"); rule.waitText("edited")
        assertEquals(0, count("meet at five"))
        rule.waitText("👍 1").performClick()
        rule.waitText("👍 2")
        rule.onNodeWithText("👍 2").performClick()
        rule.waitText("👍 1")
        val mine = store.visibleMessages(b.userID, convOf(a, b)).filter { it.optString("sendID") == a.userID }
            .map { JSONObject(it.getJSONObject("customElem").getString("data")).getBoolean("add") }
        assertEquals(listOf(true, false), mine)

        rule.onNodeWithContentDescription("Search").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("six")
        rule.waitFor(what = "edited text found") { count("other note", false) == 0 && count("meet at six", false) == 1 }
    }

    /** A sender's group breaks after five minutes and after a revoked message; a new day starts with a divider. */
    @Test fun senderGroupsBreakOnTimeAndRevoke() {
        val (a, b) = users("Ann", "Ben")
        val gid = store.createGroup(b.userID, "Club", listOf(a.userID), null, 2).groupID
        val t0 = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0) }.timeInMillis
        val sent = listOf(0L, 299_999L, 599_999L, 659_999L).mapIndexed { i, dt ->
            store.sendText(b.userID, null, gid, "note ${i + 1}").apply { put("sendTime", t0 + dt) }
        }
        launch(a, "Club")
        open("Club")
        rule.waitText("note 4")
        // note 2 joins note 1 (just under five minutes); note 3 is five minutes after note 2: a new group; note 4 joins it.
        assertEquals(listOf(2, 1), listOf(count("Ben"), count("Today")))
        imCall(b, "/msg/revoke", "conversationID" to Store.groupConversationID(gid), "clientMsgID" to sent[2].getString("clientMsgID"))
        rule.waitText("Ben revoked a message")
        assertEquals(3, count("Ben"))
    }

    /** More than a page of history: the newest page shows first, the older messages load at the top. */
    @Test fun olderHistoryLoadsAtTheTop() {
        val (a, b) = users("Ann", "Ben")
        (1..60).forEach { store.sendText(b.userID, a.userID, null, "line #$it.") }
        launch(a, "Ben")
        open("Ben")
        rule.waitText("line #60.")
        assertEquals(0, count("line #10."))
        rule.waitFor(what = "older page") { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0); count("line #1.") == 1 }
    }
}
