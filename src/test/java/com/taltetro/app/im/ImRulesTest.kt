package com.taltetro.app.im

import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: refusals reach the caller as exceptions naming the server's error. */
@RunWith(AppTestRunner::class)
class ImRulesTest {
    private val store get() = TestServer.store

    /** A muted member can't send until unmuted; members can't manage; the owner can't quit; kicked or dismissed means no sending. */
    @Test fun groupRulesRefuse() = imTest {
        val (a, b) = loggedIn("Ann", "Ben")
        val g = store.createGroup(b.userID, "Ben's", listOf(a.userID), emptyList(), 2).groupID
        imCall(b, "/group/mute", "groupID" to g, "userID" to a.userID, "seconds" to 60)
        val muted = IM.createText("let me talk")
        assertFails(1203) { IM.send(muted, null, g) }
        assertEquals(3, muted.status)
        imCall(b, "/group/mute", "groupID" to g, "userID" to a.userID, "seconds" to 0)
        IM.send(IM.createText("thanks"), null, g)
        assertFails(1204) { IM.kickMember(g, b.userID) }
        assertFails(1204) { IM.dismissGroup(g) }
        imCall(b, "/group/kick", "groupID" to g, "userIDs" to listOf(a.userID))
        assertFails(1202) { IM.send(IM.createText("still here?"), null, g) }

        val mine = IM.createGroup("Mine", a.userID, listOf(b.userID)).groupID
        assertFails(1204) { IM.quitGroup(mine) }
        IM.dismissGroup(mine)
        assertFails(1201) { IM.send(IM.createText("anyone?"), null, mine) }
        assertFails(1201) { IM.joinGroup(mine) }
        assertFails(1001) { IM.createGroup("Ghosts", a.userID, listOf("no_such_user")) }
        assertEquals(0, store.allGroups().count { it.groupName == "Ghosts" })
    }

    /** Blocked users can't message or apply; no pending application can't be accepted; only the sender revokes in a chat. */
    @Test fun friendRulesRefuse() = imTest {
        val (a, b) = loggedIn("Ann", "Ben")
        store.setBlocked(b.userID, a.userID, true)
        assertFails(1303) { IM.send(IM.createText("hey"), b.userID, null) }
        assertFails(1303) { IM.addFriend(b.userID, "please") }
        assertFails(1304) { IM.acceptFriend(b.userID) }
        val theirs = store.sendText(b.userID, a.userID, null, "mine").optString("clientMsgID")
        assertFails(1402) { IM.revoke(conv(a, b), theirs) }
    }

    /** A wrong token fails the login and the connection state shows it. */
    @Test fun badTokenFailsLogin() = imTest {
        val a = TestServer.register("Ann")
        assertFails(1501) { IM.login(a.userID, "im_bogus") }
        assertEquals(ConnState.FAILED, IM.connState.value)
    }
}
