package com.taltetro.app.call

import android.app.Application
import android.os.PowerManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.MainActivity
import com.taltetro.app.TestServer
import com.taltetro.app.core.Credentials
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.launchMain
import com.taltetro.app.shownTexts
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.RoomRegistry
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

internal val store: Store get() = TestServer.store

private val started = mutableListOf<ActivityScenario<MainActivity>>()

/** Ends what a test left behind: its call (CallManager outlives the app) and its screens. */
internal fun finishCallTest() {
    CallManager.endCall()
    started.forEach { runCatching { it.close() } }
    started.clear()
}

/** Fresh users; the first is the app's user, friends with the others, each of whom wrote to it. */
internal fun ComposeTestRule.appWith(vararg names: String): Pair<List<Credentials>, ActivityScenario<MainActivity>> {
    // The lifecycle library keeps the first test's Application in a static factory, so AuthViewModel would
    // log in from an earlier test's stored session: forget it.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val users = names.map { TestServer.register(it) }
    val a = users[0]
    users.drop(1).forEach { store.makeFriends(a.userID, it.userID); store.sendText(it.userID, a.userID, null, "hi") }
    TestServer.loginAs(a)
    // The keep-alive guide would pop up over the chat: the app may run in the background here.
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    val sc = launchMain().also { started += it }
    waitText(names.last())
    return users to sc
}

/** [from] sends a call signal to [to] (or into [groupID]) as the peer's app would. */
internal fun signal(from: Credentials, to: Credentials, sig: String, room: String, type: String = "video", groupID: String? = null) {
    val data = JSONObject().put("taltetroSignal", sig).put("callType", type).put("room", room)
        .put("isGroup", groupID != null).put("groupID", groupID ?: "").put("groupName", if (groupID != null) "Trip" else "")
    store.sendCustom(from.userID, to.userID, null, data.toString(), "", "")
}

/** The call signals [from] sent into the conversation [convID]. */
internal fun signalsIn(viewer: Credentials, convID: String, from: Credentials): List<JSONObject> =
    store.visibleMessages(viewer.userID, convID).filter { it.optInt("contentType") == 110 && it.optString("sendID") == from.userID }
        .map { JSONObject(it.getJSONObject("customElem").getString("data")) }

internal fun signalsTo(b: Credentials, a: Credentials) = signalsIn(b, Store.singleConversationID(a.userID, b.userID), a)

/** Waits until [from] sent the signal [sig] to [b]; returns it. */
internal fun ComposeTestRule.awaitSignal(b: Credentials, from: Credentials, sig: String, convID: String = Store.singleConversationID(from.userID, b.userID)): JSONObject {
    waitFor(what = "signal $sig") { signalsIn(b, convID, from).any { it.optString("taltetroSignal") == sig } }
    return signalsIn(b, convID, from).last { it.optString("taltetroSignal") == sig }
}

/** The peer's side of the call: a stand-in room joined with the bridge's token for [c]. */
internal fun join(c: Credentials, room: String, camera: Boolean = true): Room = runBlocking {
    val t = BridgeApi().callToken(c.imToken, c.userID, room)
    LiveKit.create(ApplicationProvider.getApplicationContext()).also {
        it.connect(t.wsUrl, t.token, ConnectOptions())
        it.localParticipant.setMicrophoneEnabled(true)
        if (camera) it.localParticipant.setCameraEnabled(true)
    }
}

/** What [room] receives of [c]'s [source]. */
internal fun Room.sees(c: Credentials, source: Track.Source) =
    remoteParticipants[Participant.Identity(c.userID)]?.getTrackPublication(source)?.track != null

/** The app's own room for [c] (made by the overlay), or null before it connected. */
internal fun appRoom(c: Credentials): Room? =
    synchronized(RoomRegistry) { RoomRegistry.rooms.values.flatten().firstOrNull { it.localParticipant.identity?.value == c.userID } }

/** Presses the overlay control labelled [label]: its 60 dp round button sits 6 dp above the label. */
internal fun ComposeTestRule.press(label: String) {
    val r = waitText(label, substring = false).fetchSemanticsNode().boundsInRoot
    tapAt(Offset(r.center.x, r.top - 36 * density.density))
}

internal fun ComposeTestRule.tapAt(at: Offset) = onRoot().performTouchInput { click(at) }

internal fun ComposeTestRule.rootBounds(): Rect = onRoot().fetchSemanticsNode().boundsInRoot

/** The call timer shows from the start and counts: two seconds on, it reads two seconds more. */
internal fun ComposeTestRule.timerRuns() {
    val timer = Regex("· (\\d\\d):(\\d\\d)$")
    fun seconds() = shownTexts().firstNotNullOfOrNull { timer.find(it) }?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
    waitFor(what = "the call timer") { seconds() != null }
    val first = seconds()!!
    assertTrue("the timer starts at 00:00, not at $first s", first < 5)
    mainClock.advanceTimeBy(2_000)
    waitFor(what = "the timer at ${first + 2} s") { seconds()!! >= first + 2 }
}
