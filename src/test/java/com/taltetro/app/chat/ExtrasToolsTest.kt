/*
 * PollBase adds poll steps to XBase and a BridgeApi client that reads poll state as any user by
 * passing that user's token. ExtrasToolsTest covers voting and closing polls, scheduled messages,
 * AI chips and summary, slash commands, the emoji panel, and effect animations. Each test pairs
 * Ann with Bea, acts in Ann's chat, then checks results through the bridge or the store. The
 * animation test pauses the Compose clock and advances it by hand.
 */
package com.taltetro.app.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.taltetro.app.AppTestRunner
import com.taltetro.app.core.Credentials
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Poll steps shared with the rules tests. */
abstract class PollBase : XBase() {
    /**
     * Each call passes a user's token and ID, so the test can vote or read as the peer without a
     * second app.
     */
    val bridge = BridgeApi()

    /** Creates a poll from the attach menu. */
    fun poll(question: String, vararg options: String, multi: Boolean = false) {
        attach("📊 Poll")
        dialogFields()[0].performTextInput(question)
        // The form starts with two option fields; from the third option on, ＋ Option adds a field
        // before typing. For three options, index 2 clicks once and types into field 3.
        options.forEachIndexed { i, o -> if (i >= 2) click("＋ Option"); dialogFields()[i + 1].performTextInput(o) }
        // Multiple choice is set by the first toggleable control inside the dialog.
        if (multi) rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0].performClick()
        click("Create", exact = true)
    }

    /** The IDs of the polls [a] sent to [b], oldest first. */
    fun pollIDs(a: Credentials, b: Credentials) =
        customs(b, conv(a, b)).filter { it.optString("taltetroType") == "poll" }.map { it.getString("pollID") }

    /**
     * Vote counts per option index, as the bridge reports them to viewer.
     */
    fun counts(viewer: Credentials, pollID: String) = runBlocking { bridge.pollGet(viewer.imToken, viewer.userID, pollID) }.counts

    /** The poll card shows [option] with [n] votes on its row. */
    fun shows(option: String, n: Int) = rule.onAllNodes(hasText(option) and hasText("$n", substring = false)).fetchSemanticsNodes().isNotEmpty()
}

@RunWith(AppTestRunner::class)
class ExtrasToolsTest : PollBase() {

    /** A single-choice poll: the peer and I vote, the card counts, my vote moves; a multiple-choice poll toggles and closes. */
    @Test fun pollsVoteAndClose() {
        val (a, b) = users("Ann", "Bea")
        pairChat(a, b)
        poll("Lunch?", "Pizza", "Sushi")
        rule.waitText("○ Pizza")
        val lunch = pollIDs(a, b).single()
        // Bea votes for option 1 (Sushi) through the bridge before Ann taps anything.
        runBlocking { bridge.pollVote(b.imToken, b.userID, lunch, listOf(1)) }
        click("○ Pizza")
        // Ann's choice shows as ● with her vote counted; Sushi keeps Bea's vote.
        rule.waitFor(what = "my vote counted") { shows("● Pizza", 1) && shows("○ Sushi", 1) }
        click("○ Sushi")
        // Tapping another option moves the vote: Pizza drops to 0 and Sushi reaches 2.
        rule.waitFor(what = "vote moved") { shows("● Sushi", 2) && shows("○ Pizza", 0) }
        assertEquals(listOf(0, 2), counts(b, lunch))

        poll("Snacks?", "Chips", "Nuts", "Figs", multi = true)
        rule.waitText("○ Figs")
        // Chips on, Nuts on, then Chips off leaves counts [0, 1, 0] in a multiple-choice poll.
        click("○ Chips"); rule.waitText("● Chips")
        click("○ Nuts"); rule.waitText("● Nuts")
        click("● Chips"); rule.waitText("○ Chips")
        val snacks = pollIDs(a, b)[1]
        assertEquals(listOf(0, 1, 0), counts(b, snacks))
        // Both polls show Close poll and the snacks poll is newest, so onLast picks its button;
        // afterwards only the lunch poll's button remains.
        rule.onAllNodesWithText("Close poll").onLast().also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitText("Multiple choice · closed")
        assertTrue(runBlocking { bridge.pollGet(b.imToken, b.userID, snacks) }.closed)
        assertEquals(1, rule.onAllNodesWithText("Close poll").fetchSemanticsNodes().size)
    }

    /** A scheduled message is listed; one that falls due is sent by the server, reaches the peer and shows as sent. */
    @Test fun scheduleListedAndDelivered() {
        val (a, b) = users("Ann", "Bea")
        pairChat(a, b)
        tap("Scheduled messages")
        dialogFields()[0].performTextInput("See you at six")
        click("5m", exact = true)
        click("Schedule", exact = true)
        toast("Created")
        rule.waitText("See you at six")
        val item = runBlocking { bridge.scheduleList(a.imToken, a.userID) }.single()
        assertEquals(b.userID, item.recvID)
        // Five minutes is 300 seconds; the 240 lower bound allows time passed since scheduling and
        // integer rounding.
        assertTrue((item.sendAt - System.currentTimeMillis()) / 1000 in 240..300)
        click("Close", exact = true)

        // The form's shortest delay is a minute; this one, made like the form makes it, falls due at once.
        runBlocking { bridge.scheduleCreate(a.imToken, a.userID, b.userID, "", "Ping now", System.currentTimeMillis() + 500) }
        // The server sends the due message itself and it appears in Ann's chat.
        rule.waitText("Ping now")
        assertTrue(seen(b, conv(a, b)).any { it.optJSONObject("textElem")?.optString("content") == "Ping now" })
        tap("Scheduled messages")
        // The schedule list marks the delivered item as sent.
        rule.waitText("Ping now (sent)")
    }

    /** AI summary and reply chips, slash commands and the emoji panel fill the input; effects play out and in. */
    @Test fun aiSlashEmojiAndEffects() {
        val (a, b) = users("Ann", "Bea")
        // Bea's two messages give the AI reply chips and the summary something to work from.
        pairChat(a, b, "Lunch at noon tomorrow")
        store.sendText(b.userID, a.userID, null, "Are you coming?")
        rule.waitText("Let me check: Are you coming?")
        // A reply chip fills the input, and the chips disappear once one is used.
        click("Yes", exact = true)
        assertEquals("Yes", input())
        assertFalse(has(text = "Let me check"))
        clear()

        tap("AI Summary")
        // The summary counts both of Bea's messages.
        rule.waitText("2 messages from Bea")
        inDialog(": Lunch at noon tomorrow")
        click("Close", exact = true)

        type("/su")
        // Typing "/su" offers matching commands; picking one puts the full command in the input.
        click("/summary", exact = true)
        assertEquals("/summary", input())
        clear()
        tap("Emoji")
        click("😀", exact = true)
        click("🎉", exact = true)
        // Emoji are appended in tap order.
        assertEquals("😀🎉", input())
        clear()
        tap("Emoji")

        type("Party time")
        attach("🎉 Effect message")
        rule.waitText("🎊 Confetti")
        // With auto-advance off, each wait step advances one frame, so the test can see the
        // confetti mid-animation.
        rule.mainClock.autoAdvance = false
        click("🎊 Confetti")
        // The wait passes once the screen shows at least 18 confetti glyphs.
        rule.waitFor(what = "confetti") { rule.mainClock.advanceTimeByFrame(); count("🎊") >= 18 }
        // Jumping 3000 ms ahead lets the frame-by-frame wait see the animation end.
        rule.mainClock.advanceTimeBy(3000)
        rule.waitFor(what = "confetti over") { rule.mainClock.advanceTimeByFrame(); count("🎊") == 0 }
        rule.waitFor(what = "sent with effect") {
            // The message reaches Bea with the effect named in its ex field.
            seen(b, conv(a, b)).any { it.optJSONObject("textElem")?.optString("content") == "Party time" && it.optString("ex").contains("confetti") }
        }
        // An incoming message whose ex names the snow effect must play that effect on Ann's screen
        // too.
        store.sendMessage(b.userID, a.userID, null, Store.obj("contentType", 101, "textElem", Store.obj("content", "Snow day"), "ex", """{"effect":"snow"}"""))
        rule.waitFor(what = "snow") { rule.mainClock.advanceTimeByFrame(); count("❄️") >= 18 }
        // Auto-advance is switched back on so later waits advance the clock on their own again.
        rule.mainClock.autoAdvance = true
    }
}
