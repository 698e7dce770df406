package com.taltetro.app.call

import com.taltetro.app.appComposeRule
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.AppTestRunner
import com.taltetro.app.MainActivity
import com.taltetro.app.core.Credentials
import com.taltetro.app.pump
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import livekit.org.webrtc.StandInCameraCapturer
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
import kotlin.math.abs

/** The controls of an answered 1:1 video call: B calls, A answers from the overlay, B's stand-in room sees A's tracks. */
@RunWith(AppTestRunner::class)
class CallControlsTest {
    @get:Rule val rule = appComposeRule()
    private lateinit var a: Credentials
    private lateinit var b: Credentials
    private lateinit var bRoom: Room
    private lateinit var sc: ActivityScenario<MainActivity>

    @After fun tearDown() { finishCallTest(); if (::bRoom.isInitialized) bRoom.disconnect() }

    private fun answeredVideoCall() {
        val (u, s) = rule.appWith("Ann", "Ben")
        a = u[0]; b = u[1]; sc = s
        signal(b, a, "invite", "r-" + a.userID)
        rule.waitText("invites you to a video call")
        bRoom = join(b, "r-" + a.userID)
        rule.press("Answer")
        rule.waitFor(what = "both in the room") { bRoom.sees(a, Track.Source.CAMERA) && bRoom.sees(a, Track.Source.MICROPHONE) }
        rule.waitFor(what = "PiP") { flip() != null }
    }

    /** The camera-flip button on the local picture-in-picture: the only 28 dp button. */
    private fun flip(): SemanticsNode? = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .singleOrNull { abs(it.size.width - dp(28)) < 1 && abs(it.size.height - dp(28)) < 1 }

    private fun dp(v: Int) = v * rule.density.density

    /** Drags from [from] by [by] with one finger. */
    private fun drag(from: Offset, by: Offset) = rule.onRoot().performTouchInput { down(from); moveBy(by / 2f); moveBy(by / 2f); up() }

    private fun assertNear(want: Float, got: Float) = assertTrue("want $want got $got", abs(want - got) <= 1.5f)

    /** Mute, camera and speaker switch what B receives and the audio route; leaving restores the audio mode. */
    @Test fun microphoneCameraSpeakerToggle() {
        answeredVideoCall()
        val am = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(AudioManager::class.java)!!
        rule.waitFor(what = "speaker on") { am.isSpeakerphoneOn && am.mode == AudioManager.MODE_IN_COMMUNICATION }
        rule.press("Mute")
        rule.waitFor(what = "mic off at B") { !bRoom.sees(a, Track.Source.MICROPHONE) }
        rule.press("Unmute")
        rule.waitFor(what = "mic on at B") { bRoom.sees(a, Track.Source.MICROPHONE) }
        rule.press("Camera")
        rule.waitFor(what = "camera off at B") { !bRoom.sees(a, Track.Source.CAMERA) }
        rule.press("Camera")
        rule.waitFor(what = "camera on at B") { bRoom.sees(a, Track.Source.CAMERA) }
        rule.press("Speaker")
        rule.waitFor(what = "speaker off") { !am.isSpeakerphoneOn }
        rule.press("Hang up")
        rule.awaitSignal(b, a, "hangup")
        rule.waitFor(what = "audio mode restored") { am.mode == AudioManager.MODE_NORMAL }
    }

    /** Muted after answering but before the room's token came: once the room connects, B gets A's camera and no microphone. */
    @Test fun muteBeforeTheRoomConnectsHolds() {
        val (u, s) = rule.appWith("Ann", "Ben")
        a = u[0]; b = u[1]; sc = s
        signal(b, a, "invite", "r-" + a.userID)
        rule.waitText("invites you to a video call")
        bRoom = join(b, "r-" + a.userID)
        // The bridge answers no call token while the test holds its store.
        synchronized(store) {
            rule.press("Answer")
            rule.press("Mute")
            rule.waitText("Unmute")
        }
        rule.waitFor(what = "A's camera at B") { bRoom.sees(a, Track.Source.CAMERA) }
        assertFalse(bRoom.sees(a, Track.Source.MICROPHONE))
    }

    /** The flip button switches A's camera; Share asks for the screen-capture consent and publishes, a second press stops. */
    @Test fun flipCameraAndShareScreen() {
        answeredVideoCall()
        fun capturer() = (appRoom(a)!!.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack).capturer as StandInCameraCapturer
        assertTrue(capturer().isFrontCamera)
        rule.tapAt(flip()!!.boundsInRoot.center)
        rule.waitFor(what = "back camera") { !capturer().isFrontCamera }

        rule.press("Share")
        lateinit var act: Activity
        sc.onActivity { act = it }
        val consent = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        rule.waitFor(what = "screen at B") { bRoom.sees(a, Track.Source.SCREEN_SHARE) }
        rule.press("Share")
        rule.waitFor(what = "screen gone at B") { !bRoom.sees(a, Track.Source.SCREEN_SHARE) }
        assertTrue(bRoom.sees(a, Track.Source.CAMERA))
    }

    /** A tap on the PiP swaps it with the main video and back; a drag moves it, clamped to the free area. */
    @Test fun pipSwapsAndDrags() {
        answeredVideoCall()
        val home = flip()!!.boundsInRoot
        // The PiP (108×148 dp) holds the flip button at its bottom end, 4 dp in.
        val pip = Offset(home.right + dp(4) - dp(54), home.bottom + dp(4) - dp(74))
        rule.tapAt(pip)
        rule.waitFor(what = "swapped: remote video in the PiP") { flip() == null }

        rule.tapAt(pip)
        rule.waitFor(what = "swapped back") { flip() != null }

        drag(pip, Offset(-3000f, 3000f))
        rule.pump()
        val moved = flip()!!.boundsInRoot
        // Left edge 14 dp from the screen's, bottom 170 dp above the screen's bottom (the controls' band).
        assertNear(dp(14 + 108 - 4 - 28), moved.left)
        assertNear(rule.rootBounds().bottom - dp(170 + 4), moved.bottom)
        drag(Offset(moved.center.x - dp(40), moved.center.y - dp(60)), Offset(3000f, -3000f))
        rule.pump()
        assertEquals(home, flip()!!.boundsInRoot)
    }

    /** On an overlay too short for the PiP's vertical range, a drag still moves it sideways and keeps it at the top. */
    @Config(qualifiers = "w480dp-h320dp-land")
    @Test fun pipDragOnShortOverlay() {
        answeredVideoCall()
        val home = flip()!!.boundsInRoot
        // Before the mend the drag threw: its vertical range was empty (0..negative).
        drag(Offset(home.center.x - dp(40), home.center.y - dp(60)), Offset(-3000f, 3000f))
        rule.pump()
        val moved: Rect = flip()!!.boundsInRoot
        assertNear(dp(14 + 108 - 4 - 28), moved.left)
        assertNear(home.top, moved.top)
    }

    /** While in a call a second invite is declined at once, and signals for other rooms change nothing. */
    @Test fun busyInviteDeclinedAndOtherRoomsIgnored() {
        val (u, _) = rule.appWith("Ann", "Ben", "Cat")
        a = u[0]; b = u[1]
        val c = u[2]
        signal(b, a, "invite", "r-b", "audio")
        rule.waitText("invites you to a voice call")
        signal(c, a, "invite", "r-c")
        assertEquals("r-c", rule.awaitSignal(c, a, "reject").getString("room"))
        signal(c, a, "cancel", "r-c")
        rule.pump(300)
        assertEquals("r-b" to CallStatus.RINGING, CallManager.call.value?.let { it.room to it.status })
        rule.press("Answer")
        rule.awaitSignal(b, a, "accept")
        assertEquals(listOf("ringing", "accept"), signalsTo(b, a).map { it.getString("taltetroSignal") })
        assertTrue(signalsIn(c, Store.singleConversationID(a.userID, c.userID), a).none { it.getString("taltetroSignal") == "ringing" })
        rule.press("Hang up")
        rule.awaitSignal(b, a, "hangup")
        assertNull(CallManager.call.value)
    }
}
