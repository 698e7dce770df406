package com.taltetro.app.tabs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.taltetro.app.AppTestRunner
import com.taltetro.app.core.AppState
import com.taltetro.app.core.Config
import com.taltetro.app.core.Credentials
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.IM
import com.taltetro.app.im.imCall
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The Chats tab: the list, its row menu, folders and search, Discover and Saved. */
private fun hhmm(ms: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

@RunWith(AppTestRunner::class)
class ChatsTabTest : TabTest() {

    /** My conversation with [peer] as IM (logged in as the app's user) reports it. */
    private fun convWith(peer: Credentials) = runBlocking { IM.conversations() }.firstOrNull { it.userID == peer.userID }

    @Test fun rowMenuPinsMutesArchivesAndDeletes() {
        val (a, b, c) = users("Amy", "Ben", "Cat")
        store.sendText(b.userID, a.userID, null, "from ben")
        Thread.sleep(5)
        store.sendText(c.userID, a.userID, null, "from cat")
        val sc = start(a)
        rule.waitText("from cat")
        val y = { t: String -> rule.waitText(t).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("Cat") < y("Ben"))

        menu("Ben", "Pin")
        rule.waitFor(what = "pinned first") { convWith(b)!!.isPinned && countDesc("Pinned") == 1 && y("Ben") < y("Cat") }
        menu("Ben", "Mute")
        rule.waitFor(what = "muted") { convWith(b)!!.recvMsgOpt != 0 && countDesc("Muted") == 1 }
        menu("Ben", "Unpin")
        menu("Ben", "Unmute")
        rule.waitFor(what = "unpinned, unmuted") { convWith(b)!!.let { !it.isPinned && it.recvMsgOpt == 0 } && countDesc("Pinned") + countDesc("Muted") == 0 }

        // Archived chats leave every folder but Archived, and stay archived for this user after a restart.
        menu("Ben", "Archive")
        waitGone("Ben")
        sc.recreate()
        rule.waitText("from cat")
        assertTrue(gone("Ben"))
        click("Archived", exact = true)
        rule.waitText("Ben")
        assertTrue(gone("Cat"))
        menu("Ben", "Unarchive")
        waitGone("Ben")
        click("All", exact = true)
        rule.waitText("Ben")

        menu("Ben", "Delete chat")
        waitGone("Ben")
        assertNull(convWith(b))
    }

    /** Folders by kind (a channel is marked and only in Channels), search by name, and the empty text. */
    @Test fun foldersAndSearchFilterTheList() {
        val (a, b) = users("Amy", "Ben")
        store.createGroup(b.userID, "Book club", listOf(a.userID), emptyList(), 2)
        store.createGroup(b.userID, "News desk", listOf(a.userID), emptyList(), 2).ex = Config.CHANNEL_EX
        store.sendText(b.userID, a.userID, null, "unread one")
        start(a)
        rule.waitText("unread one"); rule.waitText("Book club"); rule.waitText("News desk")
        // The folder chip plus the channel's mark.
        rule.waitFor(what = "channel mark") { count("Channels", exact = true) == 2 }

        val only = { folder: String, shown: String ->
            rule.onAllNodesWithText(folder, substring = false)[0].performClick()
            rule.waitText(shown)
            rule.waitFor(what = "$folder shows only $shown") { listOf("Ben", "Book club", "News desk").all { it == shown || gone(it) } }
        }
        only("Unread", "Ben")
        only("Direct", "Ben")
        only("Groups", "Book club")
        only("Channels", "News desk")

        click("All", exact = true)
        rule.onNode(hasSetTextAction()).enter("BOOK")
        rule.waitFor(what = "search") { gone("Ben") && gone("News desk") && !gone("Book club") }
        rule.onNode(hasSetTextAction()).enter("zzz")
        rule.waitText("No chats yet")
    }

    /** A group that lets anyone in is joined and opened; one that needs verification gets an application. */
    @Test fun discoverJoinsDirectlyOrByApplication() {
        val (a, b) = users("Amy", "Ben")
        val open = store.createGroup(b.userID, "Hikers", emptyList(), emptyList(), 2).groupID
        val strict = store.createGroup(b.userID, "Readers", emptyList(), emptyList(), 2).also { it.needVerification = 0 }.groupID
        runBlocking { listOf(open, strict).forEach { BridgeApi().directoryPublish(b.imToken, b.userID, it, "weekly") } }
        start(a)
        rule.onNodeWithContentDescription("Discover public groups").performClick()
        refreshUntil("both groups") { !gone("Hikers") && !gone("Readers") }
        assertEquals(2, count("1 members · weekly"))

        dialogField().enter("read")
        refreshUntil("only Readers") { gone("Hikers") && !gone("Readers") }
        inDialog("Join").performClick()
        waitToast("Application sent")
        assertNull(store.member(strict, a.userID))
        synchronized(store) { assertTrue(store.groupApplications.any { it.optString("groupID") == strict && it.optString("fromUserID") == a.userID }) }

        dialogField().enter("hik")
        refreshUntil("only Hikers") { gone("Readers") && !gone("Hikers") }
        inDialog("Join").performClick()
        waitChat(Store.groupConversationID(open))
        assertNotNull(store.member(open, a.userID))
    }

    @Test fun savedMessagesListRefreshAndUnsave() {
        val (a) = users("Amy")
        val bridge = BridgeApi()
        val t = 1_700_000_000_000L
        runBlocking { bridge.starAdd(a.imToken, a.userID, BridgeApi.StarItem("s1", "si_x", "Ben", 101, "meet at noon", t)) }
        start(a)
        rule.onNodeWithContentDescription("Saved messages").performClick()
        refreshUntil("saved one") { !gone("meet at noon") }
        rule.waitText("Ben · " + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(t)))

        runBlocking { bridge.starAdd(a.imToken, a.userID, BridgeApi.StarItem("s2", "si_x", "Cat", 101, "bring snacks", t)) }
        refreshUntil("saved two") { !gone("bring snacks") }
        // Newest first: the first X unsaves "bring snacks".
        rule.onAllNodesWithContentDescription("Unsave")[0].performClick()
        waitGone("bring snacks")
        assertEquals(listOf("s1"), runBlocking { bridge.starList(a.imToken, a.userID) }.map { it.id })
        refreshUntil("s1 kept") { !gone("meet at noon") }
    }

    /**
     * Waits for [cond], tapping the dialog's Refresh when a load seems lost: under the test rule a load's result
     * is written from the thread that answered, and a lazy list now and then misses that write (a device writes it
     * on the main thread). Each wait outlasts a load, so a tap never cuts one short.
     */
    private fun refreshUntil(what: String, cond: () -> Boolean) {
        repeat(4) { if (runCatching { rule.waitFor(2_000, what, cond) }.isSuccess) return; inDialog("Refresh").performClick() }
        rule.waitFor(what = what, cond = cond)
    }
}

@RunWith(AppTestRunner::class)
class ChatsLoadTest : TabTest() {
    /** The rule's own dispatcher: its coroutines go on on the thread that answered, so the first load can be held. */
    @get:Rule override val rule: ComposeTestRule = createEmptyComposeRule()

    /** Rows show name, preview, time, unread and online dot; skeleton while loading; new messages and reading update them. */
    @Test fun listShowsConversationsAndFollowsMessages() {
        val (a, b) = users("Amy", "Ben")
        store.sendText(b.userID, a.userID, null, "first hello")
        val last = store.sendText(b.userID, a.userID, null, "second hello")
        imCall(b, "/user/login", "userID" to b.userID)
        // The server answers nothing from the moment the app has logged in until released, so the first load waits.
        val release = CountDownLatch(1)
        thread(isDaemon = true) {
            while (AppState.myUserID != a.userID) Thread.onSpinWait()
            synchronized(store) { release.await(20, TimeUnit.SECONDS) }
        }
        try {
            start(a)
            rule.waitFor(what = "skeleton rows") { countDesc("Loading") > 0 }
            assertTrue(gone("No chats yet") && gone("Ben"))
        } finally {
            release.countDown()
        }

        rule.waitText("second hello")
        rule.waitText(hhmm(last.getLong("sendTime")))
        assertEquals(1, count("2", exact = true))
        assertEquals(0, countDesc("Loading"))
        rule.waitFor(what = "online dot") { countDesc("Online") == 1 }

        store.sendText(b.userID, a.userID, null, "third hello")
        rule.waitText("third hello")
        rule.waitFor(what = "unread 3") { count("3", exact = true) == 1 }

        click("Ben")
        waitChat(Store.singleConversationID(a.userID, b.userID))
        back()
        rule.waitText("Search chats")
        rule.waitFor(what = "read after return") { count("3", exact = true) == 0 }
        rule.waitText("third hello")
    }
}
