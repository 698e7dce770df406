package com.taltetro.app.chat

import androidx.compose.ui.test.performClick
import com.taltetro.app.AppTestRunner
import com.taltetro.app.pump
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class GroupRulesTest : GroupBase() {

    /** An admin manages plain members only: no menu on the owner or another admin, no role or ownership items, no directory, no dismiss. */
    @Test fun adminLimits() {
        val (a, b, c, d) = users("Ann", "Bea", "Cyd", "Dov")
        group(a, listOf(b, c), d)
        openChat(b, trip)
        panel()
        for (peer in listOf(a, c)) {
            member(peer.nickname)
            rule.pump(200)
            assertFalse(has(text = "Mute 10 min"))
        }
        member(d.nickname)
        rule.waitText("Mute 10 min")
        assertFalse(has(text = "Set admin") || has(text = "Transfer to owner"))
        click("Kick from group")
        rule.waitFor(what = "kicked") { role(d) == null }
        assertFalse(has(text = "Public directory") || has(text = "Dismiss group"))
        inDialog("Leave group")
    }

    /** A member edits nothing and unpins nothing; muted, the send fails and goes out on retry once unmuted; slow mode holds the next one. */
    @Test fun memberMutedThenSlowed() {
        val (a, b, c) = users("Ann", "Bea", "Cyd")
        group(a, listOf(b), c)
        store.group(gid).ex = """{"slowMode":30,"pinned":[{"clientMsgID":"x","summary":"Rules first","by":"Ann","ts":1}]}"""
        store.member(gid, c.userID).muteEndTime = System.currentTimeMillis() + 600_000
        openChat(c, trip)
        rule.waitText("📌 Rules first").performClick()
        rule.pump(200)
        assertFalse(has(text = "Unpin"))
        panel()
        assertFalse(has(text = "Edit announcement") || has(text = "Slow mode") || has(text = "Invite link"))
        closePanel()

        send("hello?")
        val mine = { seen(a, gconv).filter { it.optString("sendID") == c.userID } }
        rule.waitText("Failed, tap to resend")
        assertTrue(mine().isEmpty())
        store.member(gid, c.userID).muteEndTime = 0
        click("Failed, tap to resend")
        rule.waitFor(what = "sent on retry") { mine().size == 1 }
        type("again")
        rule.waitFor(what = "slow mode countdown") { counting(30) }
        assertFalse(has(desc = "Send"))
    }
}
