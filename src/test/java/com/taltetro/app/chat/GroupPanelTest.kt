/*
 * Shared group helpers and the panel tests built on them. group() must run first, because every
 * helper reads the gid it sets. Steps drive the Compose UI inside the open dialog, then poll the
 * stub store, the IM bridge or the clipboard until the change lands. Finally they check what the
 * screen shows. The tests cover the announcement, pinning, slow mode, invite links, bots, the
 * public directory, inviting and dismissing.
 */
package com.taltetro.app.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import android.content.ClipboardManager
import androidx.compose.ui.test.onAllNodesWithText
import coil.Coil
import coil.EventListener
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.data.Net
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import com.taltetro.app.core.Credentials
import com.taltetro.app.im.Protocol
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Group steps: the group [trip] of an owner, admins and members, where the first admin wrote "Meet at 9". */
abstract class GroupBase : XBase() {
    /**
     * Assigned by group(). Reading it earlier throws, because it is lateinit.
     */
    lateinit var gid: String
    val trip get() = "Trip$tag"
    val gconv get() = Store.groupConversationID(gid)

    fun group(owner: Credentials, admins: List<Credentials>, vararg members: Credentials) {
        // The owner is passed apart from members and admins, and the new group's ID is kept for
        // every later lookup.
        gid = store.createGroup(owner.userID, trip, members.map { it.userID }, admins.map { it.userID }, 2).groupID
        // Sends into the group with an empty receiver and the gid. This needs at least one admin,
        // since admins[0] is read, and the pin test long-presses this message.
        store.sendText(admins[0].userID, "", gid, "Meet at 9")
    }

    /** Long-presses the member [name] in the panel (through its long-click action: the row may lie below the window); picks [item] from the menu when given. */
    fun member(name: String, item: String? = null) {
        // Takes the first dialog node whose text contains the name. A name that is a substring of
        // another may therefore hit the wrong row.
        rule.onAllNodes(hasText(name, substring = true) and hasAnyAncestor(isDialog()))[0].performSemanticsAction(SemanticsActions.OnLongClick)
        if (item != null) click(item)
    }
    /**
     * Null once the user is no longer a member. The kick and leave steps wait for exactly that.
     */
    fun role(c: Credentials) = store.member(gid, c.userID)?.roleLevel

    fun dialogs() = rule.onAllNodes(isDialog()).fetchSemanticsNodes().size
    /**
     * The tap opens the panel asynchronously, so this waits until a dialog node exists.
     */
    fun panel() { tap("Group Info"); rule.waitFor(what = "panel") { dialogs() > 0 } }
    /** Closes the open dialog with its first button (the panel's ×). */
    fun closePanel() { rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick(); rule.waitFor { dialogs() == 0 } }
    /**
     * The first editable field inside a dialog, such as the announcement editor.
     */
    fun dialogField() = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0]
    /**
     * The group's ex string parsed by Protocol.groupConfig. The slow-mode setting is read from it.
     */
    fun ex() = Protocol.groupConfig(store.group(gid).ex)
    /** The send button shows a slow-mode countdown of at most [secs]. */
    fun counting(secs: Int) = rule.onAllNodes(SemanticsMatcher("countdown") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.toIntOrNull() in 1..secs } == true
    }, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

@RunWith(AppTestRunner::class)
class GroupPanelTest : GroupBase() {

    /** The panel shows name and count; the announcement is saved; a message is pinned, expanded and unpinned; slow mode counts down. */
    @Test fun announcementPinAndSlowMode() {
        val (a, b, c) = users("Ann", "Bea", "Cyd")
        group(a, listOf(b), c)
        openChat(a, trip)
        panel()
        inDialog(trip); inDialog("3 members")
        click("Edit announcement")
        dialogField().performTextInput("Bring snacks")
        click("Save")
        // The store is polled first, then the panel text, so the save is seen both server-side and
        // on screen.
        rule.waitFor(what = "announcement saved") { store.group(gid).notification == "Bring snacks" }
        rule.waitText("Bring snacks")
        closePanel()

        rule.waitText("Meet at 9").performTouchInput { longClick() }
        click("Pin / unpin")
        rule.waitText("📌 Meet at 9").performClick()
        // By the time the banner is tapped, the store holds exactly one pinned entry, whose
        // summary is the message text.
        assertEquals("Meet at 9", Protocol.pinnedOf(store.group(gid).ex).single().summary)
        click("Unpin")
        rule.waitFor(what = "unpinned") { !has(text = "📌") }
        assertEquals(0, Protocol.pinnedOf(store.group(gid).ex).size)

        panel()
        click("10s")
        // The "10s" button stores slowMode as 10 in the group's ex.
        rule.waitFor(what = "slow mode on") { ex().optInt("slowMode") == 10 }
        closePanel()
        send("one")
        type("two")
        // Sending "one" starts slow mode. While "two" waits, the send button is replaced by a
        // number from 1 to 10.
        rule.waitFor(what = "countdown") { counting(10) }
        assertFalse(has(desc = "Send"))
        // The countdown ticks with the screen's clock and reads the wall clock: let both run for the 10 s.
        rule.waitFor(15_000, "countdown over") { rule.mainClock.advanceTimeBy(500); has(desc = "Send") }
        tap("Send")
        // Exactly two messages from Ann reach the group conversation, "one" and "two".
        rule.waitFor { seen(a, gconv).count { it.optString("sendID") == a.userID } == 2 }
    }

    /** Invite link: generate (copied), QR, copy, revoke; a new user joins by a link; bots; directory; invite friends; dismiss. */
    @Test fun linksBotsDirectoryInviteAndDismiss() {
        val (a, b, c, d) = users("Ann", "Bea", "Cyd", "Dov")
        val e = TestServer.register("Eve$tag")
        group(a, listOf(b), c)
        val loaded = CopyOnWriteArrayList<String>()
        // The image loader is replaced by one that records every loaded URL, so the QR request can
        // be detected. A CopyOnWriteArrayList lets the listener append while waitFor reads.
        Coil.setImageLoader(ImageLoader.Builder(app).okHttpClient(Net.client).eventListener(object : EventListener {
            override fun onSuccess(request: ImageRequest, result: SuccessResult) { loaded += request.data.toString() }
        }).build())
        openChat(a, trip)
        panel()
        click("Generate")
        toast("Link generated & copied")
        // Reads the clipboard afresh on each call, giving an empty string when it holds nothing.
        val clip = { app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString() ?: "" }
        val link = clip()
        assertTrue(link.contains("?join="))
        rule.waitFor(what = "QR image") { loaded.any { it.contains("/bridge/qr?data=") } }
        click(link)
        toast("Copied")
        click("Revoke")
        rule.waitFor(what = "revoked") { !has(text = link) }
        val bridge = BridgeApi()
        // A revoked code must no longer resolve, so the bridge call is expected to throw.
        assertTrue(runCatching { runBlocking { bridge.inviteResolve(e.imToken, e.userID, link.substringAfter("join=")) } }.isFailure)
        click("Generate")
        // Waits for a fresh link that differs from the revoked one and is shown in the panel.
        rule.waitFor { clip() != link && has(text = clip()) }
        runBlocking { bridge.inviteJoin(e.imToken, e.userID, clip().substringAfter("join=")) }
        store.sendText(e.userID, "", gid, "Eve here")
        // The count now includes Eve, who joined through the new link.
        inDialog("4 members")

        click("＋ Add")
        toast("AI Assistant")
        // After the AI bot is added one "＋ Add" remains, and the next click uses it for the
        // manager bot.
        rule.waitFor { store.member(gid, "bot_ai") != null && count("＋ Add") == 1 }
        click("＋ Add")
        rule.waitFor(what = "manager bot") { store.member(gid, "bot_manager") != null }
        // The first Remove button is the one that takes out the AI bot, as the wait below
        // confirms.
        rule.onAllNodesWithText("Remove")[0].performClick()
        rule.waitFor(what = "AI bot removed") { store.member(gid, "bot_ai") == null }

        click("Publish")
        // Publication is checked through another user's directory listing, polled until the group
        // appears.
        rule.waitFor(what = "published") { runBlocking { bridge.directoryList(d.imToken, d.userID, "") }.any { it.groupID == gid } }
        click("Unpublish")
        rule.waitFor(what = "unpublished") { runBlocking { bridge.directoryList(d.imToken, d.userID, "") }.none { it.groupID == gid } }

        click("＋ Invite")
        inDialog("Invite friends")
        inDialog("Dov").performClick()
        click("Invite", exact = true)
        // Dov joins as a plain member, role level 20.
        rule.waitFor(what = "Dov invited") { role(d) == 20 }

        click("Dismiss group")
        toast("Group dismissed")
        // Dismissal shows in the store as status 2, and the app then returns to the chat list.
        rule.waitFor { store.group(gid).status == 2 }
        rule.waitText("Chats")
    }
}
