/*
 * Exercises the IM friend and group calls against the stub server, one logged-in user at a time.
 * Each call goes through the process-wide IM object. Its outcome is checked either through IM's
 * own queries or directly in TestServer's store. Steps within a test depend on earlier ones, for
 * example the role, mute and kick steps rely on the invite.
 */
package com.taltetro.app.im

import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import com.taltetro.stubserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ImContactsGroupsTest {
    /**
     * Re-read on every access, so it always returns TestServer's current store.
     */
    private val store get() = TestServer.store

    /** Applications in and out, accept, refuse, the blacklist. */
    @Test fun friendsApplicationsBlacklist() = imTest {
        val (a, b, c, d) = loggedIn("Ann", "Ben", "Cat", "Dan")
        // Subscribed before the first application is sent, so its event cannot slip by. Any friend
        // event satisfies the wait.
        val signal = expect(IM.friendEvents) { true }
        store.applyFriend(b.userID, a.userID, "hi")
        signal.await()
        store.applyFriend(c.userID, a.userID, "yo")
        assertEquals(setOf(b.userID, c.userID), IM.friendApplications().map { it.fromUserID }.toSet())
        IM.acceptFriend(b.userID)
        IM.refuseFriend(c.userID)
        assertEquals(listOf(b.userID), IM.friendList().map { it.userID })
        // A refused application stays in the list, marked with handleResult -1.
        assertEquals(-1, IM.friendApplications().first { it.fromUserID == c.userID }.handleResult)

        IM.addFriend(d.userID, "hello")
        assertEquals("hello", store.applicationsTo(d.userID).single().getString("reqMsg"))
        // Dov accepts on the server side, and Ann's friend list then includes him.
        store.handleApplication(d.userID, a.userID, true, "")
        assertEquals(setOf(b.userID, d.userID), IM.friendList().map { it.userID }.toSet())

        IM.blackAdd(c.userID)
        assertEquals(listOf(c.userID), IM.blackList().map { it.userID })
        assertTrue(store.blocked(a.userID, c.userID))
        IM.unblockUser(c.userID)
        assertTrue(IM.blackList().isEmpty())
    }

    /** A group's life: create, info, notification, ex, members, invite, role, mute, kick, message, transfer, quit; join and dismiss. */
    @Test fun groupLifecycle() = imTest {
        val (a, b, c) = loggedIn("Ann", "Ben", "Cat")
        // Ann, the creator, becomes owner, and Ben is the only other member.
        val g = IM.createGroup("Trip", a.userID, listOf(b.userID)).groupID
        IM.setGroupNotification(g, "Meet at 9")
        IM.setGroupEx(g, """{"slow":true}""")
        val info = IM.groupsInfo(listOf(g)).single()
        assertEquals(listOf("Trip", "Meet at 9", """{"slow":true}""", a.userID),
            listOf(info.groupName, info.notification, info.ex, info.ownerUserID))

        IM.inviteToGroup(g, listOf(c.userID))
        // The owner is listed first at 100, then Ben and Cat at 20.
        assertEquals(listOf(100, 20, 20), IM.groupMembers(g).map { it.roleLevel })
        IM.setGroupMemberRole(g, b.userID, 60)
        IM.muteGroupMember(g, 60, c.userID)
        // The check only needs the mute end to lie in the future.
        assertTrue(IM.groupMembers(g).first { it.userID == c.userID }.muteEndTime > System.currentTimeMillis())
        IM.cancelMutedGroupMember(g, c.userID)
        assertEquals(0L, store.member(g, c.userID).muteEndTime)
        IM.kickMember(g, c.userID)
        // Cat is gone, and Ben keeps the role 60 set above.
        assertEquals(listOf(a.userID to 100, b.userID to 60), IM.groupMembers(g).map { it.userID to it.roleLevel })

        IM.send(IM.createText("hi all"), null, g)
        assertEquals("hi all", store.visibleMessages(b.userID, Store.groupConversationID(g)).last().getJSONObject("textElem").getString("content"))
        IM.transferGroupOwner(g, b.userID)
        assertEquals(b.userID, store.group(g).ownerUserID)
        IM.quitGroup(g)
        // Ann can quit only because ownership moved to Ben first.
        assertNull(store.member(g, a.userID))

        val open = store.createGroup(c.userID, "Open", emptyList(), emptyList(), 2).groupID
        IM.joinGroup(open)
        assertEquals(3, store.member(open, a.userID).joinSource)
        val short = IM.createGroup("Short", a.userID, emptyList()).groupID
        IM.dismissGroup(short)
        // A dismissed group reports status 2.
        assertEquals(2, IM.groupsInfo(listOf(short)).single().status)
    }
}
