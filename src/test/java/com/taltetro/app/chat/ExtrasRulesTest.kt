/*
 * Checks poll rules through the UI and through Bea's direct bridge calls. Creation needs two
 * options, a single-choice poll refuses two choices, only the creator can close it, and a closed
 * poll takes no vote.
 */
package com.taltetro.app.chat

import androidx.compose.ui.test.performTextInput
import com.taltetro.app.AppTestRunner
import com.taltetro.app.waitText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ExtrasRulesTest : PollBase() {

    /** A poll needs two options; one choice at most in a single-choice poll; only its creator closes it; a closed poll takes no votes. */
    @Test fun pollRules() {
        val (a, b) = users("Ann", "Bea")
        pairChat(a, b)
        // With one option the form refuses, shows a toast and sends nothing.
        poll("Solo?", "Only")
        toast("Question and at least 2 options are required")
        assertTrue(pollIDs(a, b).isEmpty())
        // The dialog stays open with its fields; field 0 is the question, so field 2 holds the
        // second option.
        dialogFields()[2].performTextInput("Other")
        click("Create", exact = true)
        rule.waitText("○ Other")
        val id = pollIDs(a, b).single()
        val vote = { options: List<Int> -> runCatching { runBlocking { bridge.pollVote(b.imToken, b.userID, id, options) } } }
        assertTrue(vote(listOf(0, 1)).isFailure)
        assertTrue(runCatching { runBlocking { bridge.pollClose(b.imToken, b.userID, id) } }.isFailure)
        click("Close poll")
        rule.waitText("Single choice · closed")
        click("○ Only")
        assertTrue(vote(listOf(0)).isFailure)
        // No vote was ever accepted: both options still count zero, including Ann's tap on the
        // closed poll.
        assertEquals(listOf(0, 0), counts(a, id))
    }
}
