/*
 * Drives the Contacts tab end to end under Robolectric: each test seeds users, friendships and
 * friend applications straight into the stub server's store, starts the app signed in through the
 * TabTest helpers, acts on the screen by visible text, then checks both the screen and the store.
 * Toasts are checked through ShadowToast, by the latest text or, when the same text must show
 * twice, by the running count.
 */
package com.taltetro.app.tabs

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import com.taltetro.app.core.AppState
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The Contacts tab: applications, user search and requests, friends, official accounts, new groups. */
@RunWith(AppTestRunner::class)
class ContactsTabTest : TabTest() {
    /** Opens the Search tab, searches [keyword] with its button. */
    private fun search(keyword: String) {
        // Before the query is typed, the first node labelled exactly Search opens the search; once
        // the field is up a second such node exists, and index 1 is the button that runs the
        // query.
        rule.onAllNodesWithText("Search", substring = false)[0].performClick()
        rule.onNode(hasSetTextAction()).enter(keyword)
        rule.onAllNodesWithText("Search", substring = false)[1].performClick()
    }

    /** An application to me is agreed: both are friends; a user found by search gets a request, toasts each time. */
    @Test fun agreeAnApplicationThenSearchAndSendARequest() {
        val a = TestServer.register("Amy")
        val b = TestServer.register("Bea"); val bPhone = TestServer.lastPhone
        val c = TestServer.register("Cal")
        // Seeded before start, so the tab's counter reads 1 as soon as it loads.
        store.applyFriend(c.userID, a.userID, "hi Amy")
        start(a, "Contacts")
        click("Applications 1")
        // A pending row shows the sender's nickname and the application message joined by a middle
        // dot.
        rule.waitText("Cal · hi Amy")
        click("Agree", exact = true)
        waitToast("Friend added")
        rule.waitText("Applications 0")
        assertTrue(store.areFriends(c.userID, a.userID))
        click("Friends 1")
        // The friends list scrolls lazily; performScrollToNode fails when no row matches, so this
        // proves Cal is listed.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cal"))

        search(bPhone)
        rule.waitText("Bea")
        click("Add friend")
        waitToast("Friend request sent")
        // The new application is stored against Bea with handleResult 0, the value an unhandled
        // one carries here; the decline test expects -1 once declined.
        assertTrue(store.applicationsTo(b.userID).any { it.optString("fromUserID") == a.userID && it.optInt("handleResult") == 0 })
        // Each toast is cleared once shown, so the same text shows again.
        val shown = ShadowToast.shownToastCount()
        click("Add friend")
        rule.waitFor(what = "second toast") { ShadowToast.shownToastCount() == shown + 1 }
    }

    /** Only pending applications show (a sender's handled one doesn't); declining removes it and leaves no friendship. */
    @Test fun declineAndHandledApplicationsDontShow() {
        val a = TestServer.register("Amy")
        val c = TestServer.register("Cal")
        store.applyFriend(c.userID, a.userID, "first try")
        // Amy refuses the first application, so only the second one is still pending when the tab
        // loads.
        store.handleApplication(a.userID, c.userID, false, "")
        store.applyFriend(c.userID, a.userID, "second try")
        start(a, "Contacts")
        click("Applications 1")
        rule.waitText("Cal · second try")
        assertTrue(gone("first try"))
        click("Decline", exact = true)
        waitToast("Declined")
        rule.waitText("Applications 0")
        waitGone("second try")
        assertEquals(-1, store.applicationsTo(a.userID).last().optInt("handleResult"))
        assertFalse(store.areFriends(a.userID, c.userID))
    }

    /** A friend found has no add button; a blank keyword clears the results without a toast; no match says so. */
    @Test fun searchResultsBlankKeywordAndNoMatch() {
        val a = TestServer.register("Amy")
        TestServer.register("Bea"); val bPhone = TestServer.lastPhone
        val f = TestServer.register("Fay"); val fPhone = TestServer.lastPhone
        store.makeFriends(a.userID, f.userID)
        start(a, "Contacts")
        search(fPhone)
        rule.waitText("Fay")
        // Fay is already a friend, so her result row offers no Add friend button.
        assertTrue(gone("Add friend"))
        search(bPhone)
        rule.waitText("Add friend")
        val toasts = ShadowToast.shownToastCount()
        search("   ")
        waitGone("Bea")
        assertEquals(toasts, ShadowToast.shownToastCount())
        search("nobody-by-this-name")
        waitToast("No user found")
    }

    /**
     * The first registered user is friends with the other two, hence Friends 2; each row opens the
     * one-to-one conversation whose ID Store.singleConversationID derives from both user IDs, bots
     * included under their fixed IDs.
     */
    @Test fun friendsBotsAndANewGroupOpenTheirChats() {
        val (a, b, c) = users("Amy", "Bea", "Cal")
        start(a, "Contacts")
        rule.waitText("Friends 2")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Bea"))
        click("Bea")
        waitChat(Store.singleConversationID(a.userID, b.userID))
        back()
        click("AI Assistant")
        waitChat(Store.singleConversationID(a.userID, "bot_ai"))
        back()
        click("Manager", exact = true)
        waitChat(Store.singleConversationID(a.userID, "bot_manager"))
        back()

        click("Create group")
        dialogField().enter("Trip")
        // A group needs at least one member.
        inDialog("Create (0)").assertIsNotEnabled()
        inDialog("Cal").performClick()
        // The button label carries the number of members picked so far, 1 after Cal.
        inDialog("Create (1)").assertIsEnabled().performClick()
        // A group conversation's ID is the group ID prefixed with sg_, which the next line strips
        // to look the group up in the store.
        rule.waitFor(what = "group chat open") { AppState.currentConversationID?.startsWith("sg_") == true }
        val g = store.group(AppState.currentConversationID!!.removePrefix("sg_"))!!
        assertEquals("Trip", g.groupName)
        assertEquals(setOf(a.userID, c.userID), g.members.keys)
        rule.waitText("Trip")
    }
}
