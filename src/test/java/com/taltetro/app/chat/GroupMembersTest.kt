/*
 * Drives the group panel as the owner and checks each member action against the stub store. Each
 * action is picked from a member's long-press menu. The test then waits until the store's member
 * or group record reflects it, and only after that checks the dialog text. All steps share one
 * group, so their order matters: mutes and roles come first, the kick lowers the count to 3, and
 * transferring ownership is what lets the old owner leave.
 */
package com.taltetro.app.chat

import com.taltetro.app.AppTestRunner
import com.taltetro.app.core.Credentials
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class GroupMembersTest : GroupBase() {

    /**
     * Seconds of mute left. It comes from the store's end time minus the wall clock, and the
     * integer division truncates. An end time of 0 gives a large negative number.
     */
    private fun mutedFor(c: Credentials) = (store.member(gid, c.userID).muteEndTime - System.currentTimeMillis()) / 1000

    /** The owner mutes (10 min, 1 h, for ever) and unmutes, makes and unmakes an admin, kicks, hands the group over, then leaves. */
    @Test fun muteRolesKickTransferAndLeave() {
        val (a, b, c, d) = users("Ann", "Bea", "Cyd", "Dov")
        group(a, listOf(b), c, d)
        openChat(a, trip)
        panel()
        // For the two timed mutes, the seconds left must lie within 30 below the length: 600
        // accepts 570..600. The forever mute only has to exceed 1,576,800,000 seconds.
        for ((item, secs) in listOf("Mute 10 min" to 600L, "Mute 1h" to 3600L, "Mute forever" to 50 * 365 * 86_400L)) {
            member("Cyd", item)
            rule.waitFor(what = item) { mutedFor(c).let { if (secs > 3600) it > secs else it in secs - 30..secs } }
            inDialog("Muted")
            member("Cyd", "Unmute")
            rule.waitFor(what = "unmuted") { store.member(gid, c.userID).muteEndTime == 0L && !has(text = "Muted") }
        }
        member("Cyd", "Set admin")
        rule.waitFor(what = "admin") { role(c) == 60 }
        inDialog("Admin")
        member("Cyd", "Remove admin")
        rule.waitFor(what = "not admin") { role(c) == 20 }

        member("Dov", "Kick from group")
        rule.waitFor(what = "kicked") { role(d) == null }
        inDialog("3 members")

        member("Cyd", "Transfer to owner")
        rule.waitFor(what = "transferred") { store.group(gid).ownerUserID == c.userID }
        assertEquals(20, role(a))
        click("Leave group")
        toast("Left the group")
        rule.waitText("Chats")
        assertEquals(null, role(a))
    }
}
