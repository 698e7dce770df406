package com.taltetro.app.call

import com.taltetro.app.appComposeRule
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.AppTestRunner
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.pump
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import io.livekit.android.room.track.Track
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Calls from MainActivity: A is the app's user, B (and C) answer through the stub server and stand-in rooms. */
@RunWith(AppTestRunner::class)
class CallFlowTest {
    @get:Rule val rule = appComposeRule()

    @After fun tearDown() = finishCallTest()

    private fun openChat(name: String) = rule.waitText(name).performClick()

    /** A voice call from the chat reaches B, rings, is answered (both in the room, timer running) and hung up. */
    @Test fun voiceCallFromChatAnsweredAndHungUp() {
        val (u, _) = rule.appWith("Ann", "Ben")
        val (a, b) = u
        openChat("Ben")
        rule.onNodeWithContentDescription("Voice call").performClick()
        rule.waitText("Calling…")
        val invite = rule.awaitSignal(b, a, "invite")
        assertEquals("audio", invite.getString("callType"))
        val room = invite.getString("room")
        signal(b, a, "ringing", room)
        rule.waitText("Waiting for answer…")
        val bRoom = join(b, room, camera = false)
        signal(b, a, "accept", room)
        rule.timerRuns()
        rule.waitFor(what = "B hears A") { bRoom.sees(a, Track.Source.MICROPHONE) }
        rule.press("Hang up")
        rule.awaitSignal(b, a, "hangup")
        rule.waitFor(what = "A left the room") { bRoom.remoteParticipants.isEmpty() }
        assertNull(CallManager.call.value)
        bRoom.disconnect()
    }

    /** A video call from the chat: B declines it; the next one A cancels before B answers. */
    @Test fun videoCallDeclinedThenCancelled() {
        val (u, _) = rule.appWith("Ann", "Ben")
        val (a, b) = u
        openChat("Ben")
        rule.onNodeWithContentDescription("Video call").performClick()
        val invite = rule.awaitSignal(b, a, "invite")
        assertEquals("video", invite.getString("callType"))
        signal(b, a, "reject", invite.getString("room"))
        rule.waitFor(what = "call ended") { CallManager.call.value == null }

        rule.onNodeWithContentDescription("Video call").performClick()
        rule.waitText("Calling…")
        rule.press("Hang up")
        val cancel = rule.awaitSignal(b, a, "cancel")
        assertFalse(cancel.getString("room") == invite.getString("room"))
        assertNull(CallManager.call.value)
    }

    /** B calls: A sees the ringing overlay (no token yet), answers, and both are in the room with the timer running. */
    @Test fun incomingCallRingsAndIsAnswered() {
        val (u, _) = rule.appWith("Ann", "Ben")
        val (a, b) = u
        signal(b, a, "invite", "r-in-1")
        rule.waitText("invites you to a video call")
        rule.awaitSignal(b, a, "ringing")
        // The overlay publishes the microphone once a token is there: none before Answer.
        assertNull(CallManager.call.value!!.lkToken)
        assertNull(appRoom(a))
        val bRoom = join(b, "r-in-1")
        rule.press("Answer")
        rule.awaitSignal(b, a, "accept")
        rule.timerRuns()
        rule.waitFor(what = "B sees A") { bRoom.sees(a, Track.Source.CAMERA) && bRoom.sees(a, Track.Source.MICROPHONE) }
        rule.waitFor(what = "A sees B") { appRoom(a)!!.sees(b, Track.Source.CAMERA) }
        signal(b, a, "hangup", "r-in-1")
        rule.waitFor(what = "call ended") { CallManager.call.value == null && appRoom(a) == null }
        bRoom.disconnect()
    }

    /** A declines B's call; B's next call B cancels before A answers. */
    @Test fun incomingCallDeclinedAndCancelled() {
        val (u, _) = rule.appWith("Ann", "Ben")
        val (a, b) = u
        signal(b, a, "invite", "r-dec", "audio")
        rule.waitText("invites you to a voice call")
        rule.press("Decline")
        rule.awaitSignal(b, a, "reject")
        assertNull(CallManager.call.value)
        signal(b, a, "invite", "r-can")
        rule.waitText("invites you to a video call")
        signal(b, a, "cancel", "r-can")
        rule.waitFor(what = "ringing gone") { CallManager.call.value == null }
    }

    /** In the background an invite raises the incoming-call notification. */
    @Test fun backgroundInviteNotifies() {
        val (u, sc) = rule.appWith("Ann", "Ben")
        val (a, b) = u
        sc.moveToState(Lifecycle.State.CREATED)
        signal(b, a, "invite", "r-bg")
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        rule.waitFor(what = "call notification") { shadowOf(nm).allNotifications.any { it.category == Notification.CATEGORY_CALL } }
        val n = shadowOf(nm).allNotifications.single { it.category == Notification.CATEGORY_CALL }
        assertEquals("Ben", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Video call", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(CallStatus.RINGING, CallManager.call.value?.status)
    }

    /** A peer whose privacy forbids calls gets no call: the caller sees the toast. */
    @Test fun peerForbidsCalls() {
        val (u, _) = rule.appWith("Ann", "Ben")
        val (a, b) = u
        runBlocking { BridgeApi().privacySet(b.imToken, b.userID, mapOf("allowCalls" to "nobody")) }
        openChat("Ben")
        rule.waitText("hi")
        // The chat reads B's privacy as it opens; nothing on screen tells when it has.
        repeat(20) { rule.pump() }
        rule.onNodeWithContentDescription("Voice call").performClick()
        assertEquals("They disabled calls in privacy settings", ShadowToast.getTextOfLatestToast())
        rule.pump(300)
        assertNull(CallManager.call.value)
        assertTrue(signalsTo(b, a).isEmpty())
    }

    /** Group voice and video calls signal the group; the members who join show as tiles; one declining ends nothing. */
    @Config(qualifiers = "w480dp-h800dp")  // room for the group chat's top-bar buttons
    @Test fun groupCallsShowMemberTiles() {
        val (u, _) = rule.appWith("Ann", "Ben", "Cat")
        val (a, b, c) = u
        val g = store.createGroup(a.userID, "Trip", listOf(b.userID, c.userID), null, 2).groupID
        store.sendText(b.userID, null, g, "trip call?")
        val conv = Store.groupConversationID(g)
        openChat("Trip")
        rule.onNodeWithContentDescription("Group voice call").performClick()
        val invite = rule.awaitSignal(b, a, "invite", conv)
        assertEquals("audio" to g, invite.getString("callType") to invite.getString("groupID"))
        val room = invite.getString("room")
        signal(c, a, "reject", room, groupID = g)
        val rooms = listOf(b, c).map { join(it, room, camera = false) }
        signal(b, a, "accept", room, groupID = g)
        rule.waitText("Group call · 3")
        rule.waitText(b.userID, substring = false)
        rule.waitText(c.userID, substring = false)
        rule.press("Hang up")
        rule.awaitSignal(b, a, "hangup", conv)
        rooms.forEach { it.disconnect() }

        rule.onNodeWithContentDescription("Group video call").performClick()
        rule.waitFor(what = "video invite") { signalsIn(b, conv, a).last().getString("callType") == "video" }
        val room2 = signalsIn(b, conv, a).last().getString("room")
        val bRoom = join(b, room2)
        signal(b, a, "accept", room2, groupID = g)
        rule.waitText("Group call · 2")
        rule.waitText(b.userID, substring = false)
        bRoom.disconnect()
    }
}
