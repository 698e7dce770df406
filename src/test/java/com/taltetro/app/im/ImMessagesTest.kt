/*
 * Sends and reads messages through IM as the logged-in user and checks the outcome in the stub
 * store's copy. Some checks go further: fetching served media, matching pushed flows, or comparing
 * with the peer's view. Waits on flows are set up with expect before the step that triggers them,
 * so that no event is lost. The tests cover every message kind, history paging, read receipts,
 * revoking, deletion, conversation settings and search.
 */
package com.taltetro.app.im

import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ImMessagesTest {
    private val store get() = TestServer.store

    /** Every kind the chat sends reaches the peer with its content (media served back by URL); silent sends carry no push text. */
    @Test fun sendEveryKindAndReceive() = imTest {
        val (a, b) = loggedIn("Ann", "Ben")
        val id = conv(a, b)
        // Subscribed before Ben's message is sent, so the reply object is caught for the later
        // quote and forward.
        val incoming = expect(IM.newMessages) { it.sendID == b.userID }
        store.sendText(b.userID, a.userID, null, "hi Ann")
        val got = incoming.await()
        assertEquals("hi Ann", got.textElem.content)

        val img = tmpFile("p.png", "png"); val voice = tmpFile("v.m4a", "voice")
        val video = tmpFile("c.mp4", "video"); val snap = tmpFile("s.jpg", "snap"); val doc = tmpFile("d.bin", "doc")
        // All eight go to Ben as single-chat sends, one after another. Their order in the store
        // therefore matches this list.
        val sent = listOf(
            IM.createText("hello"),
            IM.createCustom("""{"taltetroType":"card"}"""),
            IM.createImage(img.path),
            IM.createSound(voice.path, 3),
            IM.createVideo(video.path, "mp4", 4, snap.path),
            IM.createFile(doc.path, "report.pdf"),
            IM.createQuote("re: hi", got),
            IM.createForward(got),
        ).map { IM.send(it, b.userID, null) }
        assertTrue(sent.all { it.status == 2 })
        // The last eight messages in Ben's view are exactly the sends above, because Ben's "hi
        // Ann" precedes them.
        val seen = store.visibleMessages(b.userID, id).takeLast(8)
        assertEquals(sent.map { it.clientMsgID }, seen.map { it.optString("clientMsgID") })
        // One code per kind, in the list's order. The forward of a text message keeps the text
        // code 101.
        assertEquals(listOf(101, 110, 102, 103, 104, 105, 114, 101), seen.map { it.optInt("contentType") })
        // Walks the nested keys except the last, reads the URL at the last key, then fetches and
        // decodes it. For example, served(2, "pictureElem", "sourcePicture", "url") reads
        // seen[2].pictureElem.sourcePicture.url.
        fun served(i: Int, vararg path: String) = String(fetch(path.dropLast(1).fold(seen[i]) { o, k -> o.getJSONObject(k) }.getString(path.last())))
        assertEquals("hello", seen[0].getJSONObject("textElem").getString("content"))
        assertEquals("""{"taltetroType":"card"}""", seen[1].getJSONObject("customElem").getString("data"))
        assertEquals("png", served(2, "pictureElem", "sourcePicture", "url"))
        assertEquals("voice", served(3, "soundElem", "sourceUrl"))
        assertEquals("video", served(4, "videoElem", "videoUrl"))
        assertEquals("snap", served(4, "videoElem", "snapshotUrl"))
        assertEquals("doc", served(5, "fileElem", "sourceUrl"))
        assertEquals("report.pdf", seen[5].getJSONObject("fileElem").getString("fileName"))
        val quote = seen[6].getJSONObject("quoteElem")
        assertEquals("re: hi" to got.clientMsgID, quote.getString("text") to quote.getJSONObject("quoteMessage").getString("clientMsgID"))
        assertEquals("hi Ann", seen[7].getJSONObject("textElem").getString("content"))
        // A forward gets a new client ID, not the one it copies.
        assertNotEquals(got.clientMsgID, sent[7].clientMsgID)

        // A normal send carries its push text; a silent one none.
        fun push(m: JSONObject) = m.getJSONObject("offlinePushInfo").getString("desc")
        // The push text is the message text for a plain message and "[Photo]" for an image.
        assertEquals(listOf("hello", "[Photo]"), listOf(push(seen[0]), push(seen[2])))
        val silent = IM.sendSilent(IM.createText("psst"), b.userID, "")
        val stored = store.message(id, silent.clientMsgID)
        // The silent send is stored with an empty push text and the silent flag in ex.
        assertEquals("" to """{"silent":true}""", push(stored) to stored.getString("ex"))
    }

    /** History pages backwards; read state and receipts; revoke both ways; delete for me. */
    @Test fun historyReadRevokeDelete() = imTest {
        val (a, b) = loggedIn("Ann", "Ben")
        val id = conv(a, b)
        val m = (1..3).map { IM.send(IM.createText("m$it"), b.userID, null) }
        val page = IM.history(id, count = 2)
        // The newest page of two comes back oldest first.
        assertEquals(listOf("m2", "m3"), page.messageList.map { it.textElem.content })
        assertFalse(page.isEnd)
        // Anchored at the page's oldest message, the next page holds only m1 and marks the end.
        val older = IM.history(id, page.messageList.first(), 2)
        assertEquals(listOf("m1"), older.messageList.map { it.textElem.content })
        assertTrue(older.isEnd)

        // Subscribed before Ben reads, so the receipt is caught. It lists all three message IDs.
        val receipt = expect(IM.readReceipts) { l -> l.any { it.userID == b.userID } }
        imCall(b, "/msg/read", "conversationID" to id)
        assertEquals(m.map { it.clientMsgID }, receipt.await().single().msgIDList)

        // The unread message from Ben is cleared once Ann reads the chat.
        val unread = expect(IM.conversationChanges) { l -> l.any { it.conversationID == id && it.unreadCount == 1 } }
        // A message arriving from Ben raises the unread count to 1.
        val fromB = store.sendText(b.userID, a.userID, null, "unread").optString("clientMsgID")
        unread.await()
        val cleared = expect(IM.conversationChanges) { l -> l.any { it.conversationID == id && it.unreadCount == 0 } }
        IM.markRead(id)
        cleared.await()
        assertTrue(store.message(id, fromB).optBoolean("isRead"))

        IM.revoke(id, m[2].clientMsgID)
        // Revoking an own message turns it, in Ben's view, into content type 2101.
        assertEquals(2101, store.visibleMessages(b.userID, id).first { it.optString("clientMsgID") == m[2].clientMsgID }.optInt("contentType"))
        val revoked = expect(IM.revoked) { it.clientMsgID == fromB }
        imCall(b, "/msg/revoke", "conversationID" to id, "clientMsgID" to fromB)
        // Ben revoking his own message reaches Ann with Ben as the revoker.
        assertEquals(b.userID, revoked.await().revokerID)

        IM.deleteMessage(id, m[0].clientMsgID)
        assertFalse(IM.history(id).messageList.any { it.clientMsgID == m[0].clientMsgID })
        // Deleting for self removes the message from Ann's history but leaves Ben's copy.
        assertTrue(store.visibleMessages(b.userID, id).any { it.optString("clientMsgID") == m[0].clientMsgID })
    }

    /** Paged list; pin, mute, draft, delete a conversation; search by keyword and jump to a date. */
    @Test fun conversationsSearchAndJump() = imTest {
        val (a, b, c) = loggedIn("Ann", "Ben", "Cat")
        IM.send(IM.createText("apple pie"), b.userID, null)
        IM.send(IM.createText("banana split"), c.userID, null)
        val ab = conv(a, b); val ac = conv(a, c)
        // Offset 0 and 1 with count 1 each give one conversation per page and both together.
        val pages = listOf(IM.conversations(0, 1), IM.conversations(1, 1))
        assertEquals(listOf(1, 1), pages.map { it.size })
        assertEquals(setOf(ab, ac), pages.flatten().map { it.conversationID }.toSet())

        IM.pinConversation(ab, true)
        IM.muteConversation(ab, true)
        IM.setDraft(ac, "later")
        val list = IM.conversations()
        // The pinned conversation is listed first.
        assertEquals(listOf(ab, ac), list.map { it.conversationID })
        // After muting, recvMsgOpt reads 2.
        assertEquals(Triple(true, 2, "later"), Triple(list[0].isPinned, list[0].recvMsgOpt, list[1].draftText))

        val hits = IM.searchMessages(keyword = "banana").searchResultItems
        assertEquals(listOf(ac to "banana split"), hits.map { it.conversationID to it.messageList.single().textElem.content })
        assertEquals(listOf("apple pie"), IM.jumpToDate(ab, System.currentTimeMillis()).map { it.textElem.content })
        // Two days earlier, the conversation holds no messages yet.
        assertTrue(IM.jumpToDate(ab, System.currentTimeMillis() - 2 * 86_400_000L).isEmpty())

        IM.deleteConversation(ac)
        assertEquals(listOf(ab), IM.conversations().map { it.conversationID })
        assertTrue(IM.history(ac).messageList.isEmpty())
        // Deleting the conversation on Ann's side leaves Cat's single message in place.
        assertEquals(1, store.visibleMessages(c.userID, ac).size)
    }
}
