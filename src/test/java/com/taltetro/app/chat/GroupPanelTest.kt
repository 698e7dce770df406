package com.taltetro.app.chat

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.taltetro.app.AppTestRunner
import com.taltetro.app.core.Credentials
import com.taltetro.app.im.Protocol
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** A group base: [a] owns "Trip", [b] is its admin, [c] and the rest members; [b] wrote "Meet at 9". */
abstract class GroupBase : XBase() {
    lateinit var gid: String
    val gconv get() = Store.groupConversationID(gid)

    fun group(a: Credentials, b: Credentials, vararg members: Credentials) {
        gid = store.createGroup(a.userID, "Trip", members.map { it.userID }, listOf(b.userID), 2).groupID
        store.sendText(b.userID, "", gid, "Meet at 9")
    }

    fun panel() { tap("Group Info"); rule.waitText("members") }
    /** Closes the open dialog with its first button (the panel's ×). */
    fun closePanel() { rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick(); rule.waitFor { !has(text = "members") } }
    fun dialogField() = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0]
    fun ex() = Protocol.groupConfig(store.group(gid).ex)
}

@RunWith(AppTestRunner::class)
class GroupPanelTest : GroupBase() {

    /** The panel shows name and count; the announcement is saved; a message is pinned, expanded and unpinned; slow mode counts down. */
    @Test fun announcementPinAndSlowMode() {
        val (a, b, c) = users("Ann", "Bea", "Cyd")
        group(a, b, c)
        openChat(a, "Trip")
        println("CLOCK sys=${System.currentTimeMillis()} uptime=${SystemClock.uptimeMillis()}")
        panel()
        inDialog("Trip"); inDialog("3 members")
        click("Edit announcement")
        dialogField().performTextInput("Bring snacks")
        click("Save")
        rule.waitFor(what = "announcement saved") { store.group(gid).notification == "Bring snacks" }
        rule.waitText("Bring snacks")
        closePanel()

        rule.waitText("Meet at 9").performTouchInput { longClick() }
        click("Pin / unpin")
        rule.waitText("📌 Meet at 9").performClick()
        assertEquals("Meet at 9", Protocol.pinnedOf(store.group(gid).ex).single().summary)
        click("Unpin")
        rule.waitFor(what = "unpinned") { !has(text = "📌") }
        assertEquals(0, Protocol.pinnedOf(store.group(gid).ex).size)

        panel()
        click("10s")
        rule.waitFor(what = "slow mode on") { ex().optInt("slowMode") == 10 }
        closePanel()
        send("one")
        type("two")
        val countdown = SemanticsMatcher("countdown") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.toIntOrNull() in 1..10 } == true }
        rule.waitFor(what = "countdown") { rule.onAllNodes(countdown, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(has(desc = "Send"))
        println("CLOCK2 sys=${System.currentTimeMillis()} uptime=${SystemClock.uptimeMillis()}")
        rule.waitFor(20_000, "countdown over") { has(desc = "Send") }
        println("CLOCK3 sys=${System.currentTimeMillis()} uptime=${SystemClock.uptimeMillis()}")
        tap("Send")
        rule.waitFor { seen(a, gconv).count { it.optString("sendID") == a.userID } == 2 }
    }
}
