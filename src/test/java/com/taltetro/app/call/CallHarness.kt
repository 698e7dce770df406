package com.taltetro.app.call

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.MainActivity
import com.taltetro.app.TestServer
import com.taltetro.app.core.Credentials
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.launchMain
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

internal val store: Store get() = TestServer.store

/** Fresh users; the first is the app's user, friends with the others, each of whom wrote to it. */
internal fun ComposeTestRule.appWith(vararg names: String): Pair<List<Credentials>, ActivityScenario<MainActivity>> {
    val users = names.map { TestServer.register(it) }
    val a = users[0]
    users.drop(1).forEach { store.makeFriends(a.userID, it.userID); store.sendText(it.userID, a.userID, null, "hi") }
    TestServer.loginAs(a)
    val sc = launchMain()
    waitText(names.last())
    // CallManager outlives the test's app: a call an earlier test left open would block this one's.
    CallManager.endCall()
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

/** The peer's side of the call: a stand-in room joined with a token the bridge gives [c]. */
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

/** Presses the overlay control labelled [label] (its round button sits right above the label), showing hidden controls first. */
internal fun ComposeTestRule.press(label: String) {
    if (runCatching { waitText(label, 300, substring = false) }.isFailure) {
        onRoot().performTouchInput { click(Offset(width / 2f, height / 2f)) }
    }
    val r = waitText(label, substring = false).fetchSemanticsNode().boundsInRoot
    tapAt(Offset(r.center.x, r.top - 36 * density.density))
}

internal fun ComposeTestRule.tapAt(at: Offset) = onRoot().performTouchInput { click(at) }

internal fun ComposeTestRule.rootBounds(): Rect = onRoot().fetchSemanticsNode().boundsInRoot
