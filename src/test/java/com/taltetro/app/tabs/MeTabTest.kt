/*
 * Exercises the Me tab and the account flows reached from it under Robolectric. Each test
 * registers users in the stub server, starts the app signed in on a tab through TabTest, acts by
 * visible text or content description, and checks the outcome on screen and on the server, either
 * in the store directly or through BridgeApi and ChatApi calls made with the user's token.
 * Settings and links are checked by the intents they start; the accent and privacy chips by the
 * colour their text is drawn in.
 */
package com.taltetro.app.tabs

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import coil.imageLoader
import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import com.taltetro.app.core.Config
import com.taltetro.app.core.Session
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.data.ChatApi
import com.taltetro.app.shell.logIn
import com.taltetro.app.shell.logOut
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The Me tab: profile, avatar, nickname, privacy, blacklist, accent, QR, settings, links, account. */
@RunWith(AppTestRunner::class)
class MeTabTest : TabTest() {
    /** Clicks [text], scrolled into view where it sits in the scrolling profile. */
    private fun tap(text: String) = rule.onNode(hasText(text, substring = false) and hasClickAction())
        .apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Looked up anew on each call, so later calls see the button as it is after recomposition.
     */
    private fun save() = rule.onNode(hasText("Save", substring = false) and hasClickAction())

    @Test fun showsMeAndSavesAChangedNickname() {
        val a = TestServer.register("Quinn"); val phone = TestServer.lastPhone
        start(a, "Me")
        rule.waitText("ID: ${a.userID}")
        rule.waitText(phone)
        val field = rule.onNode(hasSetTextAction())
        // The field fills asynchronously from the loaded profile; comparing its EditableText waits
        // until the stored nickname has arrived before editing.
        rule.waitFor(what = "nickname") { field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text == "Quinn" }
        save().assertIsNotEnabled()
        // A blank name is not saved.
        field.enter("   ")
        save().assertIsNotEnabled()
        field.enter("Quinn Lee")
        save().assertIsEnabled().performClick()
        waitToast("Saved")
        rule.waitFor(what = "saved on the server") { store.user(a.userID).nickname == "Quinn Lee" }
        // The assertion throws until recomposition disables Save after the save, so it is retried
        // inside waitFor.
        rule.waitFor(what = "Save off again") { runCatching { save().assertIsNotEnabled() }.isSuccess }
    }

    @Test fun pickedAvatarIsUploadedAndShown() {
        val a = TestServer.register("Quinn")
        val sc = start(a, "Me")
        // The avatar, with no image yet, is the node showing Q; tapping it starts the image picker
        // that pick answers.
        click("Q", exact = true)
        pick(sc, png("face"))
        waitToast("Avatar updated")
        val url = store.user(a.userID).faceURL
        assertTrue(url, url.startsWith(Config.WEB_ORIGIN + "/files/"))
        // Once the image loads, exactly one node carries the nickname as its content description.
        rule.waitFor(what = "avatar image") { countDesc("Quinn") == 1 }
    }

    /** Each level is saved and shown again after a reload; a save the server refuses puts the level back. */
    @Test fun privacyLevelsAreKeptAndAFailedSaveRollsBack() {
        val a = TestServer.register("Pia")
        start(a, "Me")
        rule.waitText("Online status")
        // Rows in order: Online status, Last seen, Profile photo, Phone number, Calls (the bottom bar's Contacts comes last).
        val chip = { row: Int, level: String -> rule.onAllNodesWithText(level, substring = false)[row] }
        // A chip counts as chosen when its text is drawn white.
        val selected = { row: Int, level: String -> colorOf(chip(row, level)) == Color.White }
        // Reads the stored levels from the server with Pia's own token, independent of what the
        // screen shows.
        val levels = { runBlocking { BridgeApi().privacyGet(a.imToken, a.userID, listOf(a.userID)) }.getValue(a.userID) }
        chip(0, "Nobody").performScrollTo().performClick()
        chip(3, "Contacts").performScrollTo().performClick()
        chip(4, "Everyone").performScrollTo().performClick()
        // Saves are asynchronous, so the server is polled until the first two changes land before
        // Calls is checked.
        rule.waitFor(what = "saved") { levels().levelOf("showOnline") == "nobody" && levels().levelOf("showPhone") == "contacts" }
        assertEquals("everyone", levels().levelOf("allowCalls"))

        // Leaving the tab and coming back makes it load the levels again from the server.
        tap("Chats"); tap("Me")
        rule.waitText("Online status")
        rule.waitFor(what = "levels reloaded") { selected(0, "Nobody") && selected(3, "Contacts") }
        // Last seen was never touched, so it stays on Everyone, while Online status no longer is.
        assertTrue(selected(1, "Everyone") && !selected(0, "Everyone"))

        // Disabled under the store's lock, so the server refuses the next save.
        synchronized(store) { store.user(a.userID).disabled = true }
        try {
            chip(0, "Contacts").performScrollTo().performClick()
            waitToast("Save failed")
            rule.waitFor(what = "rolled back") { selected(0, "Nobody") && !selected(0, "Contacts") }
        } finally {
            // Re-enabled in finally so the account works again whether or not the waits above
            // passed.
            synchronized(store) { store.user(a.userID).disabled = false }
        }
        // The refused change never reached the server, which still holds nobody.
        assertEquals("nobody", levels().levelOf("showOnline"))
    }

    @Test fun blacklistUnblockThenLogOut() {
        val (a, b) = users("Amy", "Ben")
        store.setBlocked(a.userID, b.userID, true)
        start(a, "Me")
        rule.waitText("Blocked users（1）")
        rule.waitText("Ben")
        tap("Unblock")
        waitToast("Unblocked")
        rule.waitText("Blocked users（0）")
        assertTrue(store.blacklistOf(a.userID).isEmpty())

        tap("Log out")
        rule.waitText("No account? Sign up")
        // A null load means no session is stored on the device any more.
        assertNull(Session(app).load())
        // Logging out also takes Amy offline on the server.
        rule.waitFor(what = "offline") { !store.isOnline(a.userID) }
    }

    /** Notification guide, ringtone settings, terms and privacy links, and the QR image. */
    @Test fun settingsLinksAndQr() {
        val a = TestServer.register("Amy")
        start(a, "Me")
        tap("Notification settings")
        rule.waitText("Allow running in the background")
        tap("Got it")
        waitGone("Allow running in the background")
        tap("Notification sound & vibration")
        // started skips earlier unrelated launches and returns the first matching intent, here the
        // system settings page for the messages channel.
        val ring = started { it.action == Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS }
        assertEquals("messages", ring.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        tap("Terms")
        started { it.action == Intent.ACTION_VIEW && it.data.toString() == "${Config.WEB_ORIGIN}/terms" }
        tap("Privacy Policy")
        started { it.action == Intent.ACTION_VIEW && it.data.toString() == "${Config.WEB_ORIGIN}/privacy" }

        // The QR image is fetched from the bridge with an add-user link to Amy encoded as its data
        // parameter.
        val qr = "${Config.BRIDGE_API}/qr?data=" + Uri.encode("${Config.WEB_ORIGIN}/?adduser=${a.userID}")
        // A key equal to that URL in the app's image loader memory cache shows the image was
        // loaded.
        rule.waitFor(what = "QR loaded") { app.imageLoader.memoryCache?.keys?.any { it.key == qr } == true }
    }

    /** A picked accent is stored and the UI reloads: a control in the theme's primary colour follows it at once. */
    @Test fun pickedAccentReloadsTheWholeUi() {
        start(TestServer.register("Amy"), "Me")
        // The five round swatches, in order green, blue, purple, orange, rose.
        val swatch = SemanticsMatcher("swatch") { n ->
            SemanticsProperties.Text !in n.config && n.size.width == with(n.layoutInfo.density) { 28.dp.roundToPx() }
        }
        // A swatch is any clickable node with no text whose width is exactly 28dp at the node's
        // own density.
        rule.onAllNodes(swatch and hasClickAction())[3].performScrollTo().performClick()
        // Reloaded: the tabs start again from Chats.
        waitGone("Notification settings")
        // The accent is kept in the taltetro preferences under the key accent.
        assertEquals("orange", app.getSharedPreferences("taltetro", 0).getString("accent", null))
        rule.waitText("Moments", substring = false)
        tap("Me")
        // The row text takes the theme's primary colour, which must equal the expected orange
        // value once the theme reloads.
        rule.waitFor(what = "orange theme") { colorOf(rule.onNodeWithText("Notification settings")) == Color(0xFFC2571B) }
        // A second control in the same colour confirms the whole screen took the new theme.
        assertEquals(Color(0xFFC2571B), colorOf(rule.onNodeWithText("Terms")))
    }

    /** After a logout, another account logging in on the same screen gets its own contacts and moments. */
    @Test fun nextAccountAfterLogOutGetsItsOwnContactsAndMoments() {
        // Amy is friends with Zoe only; Bob, registered apart, gets two friends of his own, so
        // each account's lists differ.
        val (a) = users("Amy", "Zoe")
        val b = TestServer.register("Bob"); val bPhone = TestServer.lastPhone
        listOf("Cid", "Dan").forEach { store.makeFriends(b.userID, TestServer.register(it).userID) }
        runBlocking { BridgeApi().momentsCreate(a.imToken, a.userID, "Amy's note", emptyList()) }
        start(a, "Contacts")
        rule.waitText("Friends 1")
        tap("Moments")
        rule.waitText("Amy's note")
        tap("Me")
        rule.logOut()
        rule.logIn(bPhone, "pass1234")
        rule.waitText("Moments", substring = false)

        tap("Contacts")
        click("Friends 2")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Cid"))
        // Zoe, Amy's friend, must not carry over to Bob's list.
        assertTrue(gone("Zoe"))
        tap("Moments")
        rule.onNodeWithContentDescription("New post").performClick()
        dialogField().enter("Bob's note")
        rule.onNode(hasText("Post", substring = false) and hasClickAction()).performClick()
        rule.waitText("Bob's note")
        assertTrue(gone("Amy's note"))
        val post = runBlocking { BridgeApi().momentsFeed(b.imToken, b.userID) }.single()
        assertEquals(b.userID to "Bob's note", post.userID to post.content)
    }

    @Test fun chatOpenedAgainAfterLogOutSendsAsTheNextAccount() {
        val (a) = users("Amy")
        val b = TestServer.register("Bob"); val bPhone = TestServer.lastPhone
        store.makeFriends(a.userID, b.userID)
        // Bob's message puts the conversation in Amy's chat list, so a row named Bob exists to
        // open.
        store.sendText(b.userID, a.userID, null, "ahoy")
        val conv = Store.singleConversationID(a.userID, b.userID)
        // Opens the chat by its exact row name, waits for the expected conversation, types into
        // the last editable node, sends, and waits until the store holds that text before going
        // back.
        fun send(to: String, text: String) {
            click(to, exact = true)
            waitChat(conv)
            rule.onAllNodes(hasSetTextAction()).onLast().enter(text)
            rule.onNodeWithContentDescription("Send").performClick()
            rule.waitFor(what = "'$text' stored") { store.messages(conv).any { it.optJSONObject("textElem")?.optString("content") == text } }
            back()
        }
        start(a)
        send("Bob", "on my way to the dock")
        tap("Me")
        rule.logOut()
        rule.logIn(bPhone, "pass1234")
        send("Amy", "see you there")
        // Seen from Amy's side, the newest message is the one just sent, and it must carry Bob as
        // sender and Amy as receiver, not the first account.
        val sent = store.visibleMessages(a.userID, conv).last()
        assertEquals(listOf(b.userID, a.userID, "see you there"),
            listOf(sent.getString("sendID"), sent.getString("recvID"), sent.getJSONObject("textElem").getString("content")))
    }

    @Test fun deleteAccountAfterConfirmingLogsOutForGood() {
        val a = TestServer.register("Dee"); val phone = TestServer.lastPhone
        start(a, "Me")
        tap("Delete Account")
        rule.waitText("Permanently delete account?")
        tap("Cancel")
        waitGone("Permanently delete account?")
        assertFalse(store.user(a.userID).disabled)
        tap("Delete Account")
        tap("Delete permanently")
        rule.waitText("No account? Sign up")
        assertNull(Session(app).load())
        assertTrue(store.user(a.userID).disabled)
        // Logging in again with the same phone must fail once the account is disabled.
        assertTrue(runCatching { runBlocking { ChatApi().login(phone, "pass1234") } }.isFailure)
    }
}
