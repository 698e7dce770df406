/*
 * Robolectric tests of the chat screen's per-message actions: forwarding, selecting, revoking,
 * deleting, copying, translating, starring, reporting, reacting, group comments and media
 * playback. Each test seeds users and messages straight into the stub server's store, launches the
 * app as the first user, and drives the screen through the helpers inherited from ChatTestBase. It
 * then checks both what the screen shows and what the store holds for each participant. The voice
 * tests route ShadowMediaPlayer through sendVoice, so the data source handed to the player lands
 * in played, which playedWholeClip compares with the file in the cache.
 */
package com.taltetro.app.chat

import android.app.Application
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.AppTestRunner
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.imCall
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store.obj
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp", shadows = [AnyThreadToast::class])
class ChatActionsTest : ChatTestBase() {

    /**
     * Keeps only messages with a textElem, in the store's order, so custom, media and revoked
     * entries drop out of the list.
     */
    private fun texts(viewer: String, conv: String) =
        store.visibleMessages(viewer, conv).mapNotNull { it.optJSONObject("textElem")?.optString("content") }

    /** Forward one message, then select two and forward them, then select them again and delete them. */
    @Test fun forwardAndSelectMany() {
        val (a, b, c) = users("Ann", "Ben", "Cat")
        listOf("one", "two", "three").forEach { store.sendText(b.userID, a.userID, null, it) }
        store.sendText(c.userID, a.userID, null, "yo")
        launch(a, "Cat")
        open("Ben")
        menu("one", "Forward")
        rule.waitText("Cat").performClick()
        waitToast("Forwarded")
        // Checked from Cat's side of the store, so this proves the forward reached the peer, not
        // just that the toast showed.
        rule.waitFor(what = "forwarded one") { texts(c.userID, convOf(a, c)).last() == "one" }

        fun selectTwoAndThree() {
            menu("two", "Select")
            // With the toggles in message order, index 2 is "three"; "two" is already selected by
            // the menu, and the "2 selected" wait confirms that pairing.
            rule.onAllNodes(isToggleable())[2].performClick()
            rule.waitText("2 selected")
        }
        selectTwoAndThree()
        rule.onNodeWithText("Forward").performClick()
        rule.waitText("Cat").performClick()
        // takeLast(2) also checks that the two forwarded texts keep their order.
        rule.waitFor(what = "forwarded two") { texts(c.userID, convOf(a, c)).takeLast(2) == listOf("two", "three") }

        selectTwoAndThree()
        rule.onNodeWithText("Delete").performClick()
        // Each deleted message leaves a placeholder, so two placeholders mean both went.
        rule.waitFor(what = "deleted") { count("Message deleted") == 2 }
        // Delete is only for A: A's view keeps just "one", while B's view below still has all
        // three.
        assertEquals(listOf("one"), texts(a.userID, convOf(a, b)))
        assertEquals(listOf("one", "two", "three"), texts(b.userID, convOf(a, b)))
    }

    /** Revoke mine and see it gone at the peer; the peer's revoke shows too; delete hides a message only for me. */
    @Test fun revokeBothWaysAndDelete() {
        val (a, b) = users("Ann", "Ben")
        val keep = store.sendText(b.userID, a.userID, null, "keep this").getString("clientMsgID")
        val gone = store.sendText(b.userID, a.userID, null, "secret plan").getString("clientMsgID")
        launch(a, "Ben")
        open("Ben")
        send("oops")
        rule.waitText("✓")
        menu("oops", "Revoke")
        rule.waitText("You revoked a message")
        // The last message in the pair's conversation changes to the content type the test treats
        // as revoked once the revoke reaches the server.
        rule.waitFor(what = "revoked at the peer") { last(a, b).optInt("contentType") == 2101 }
        // B revokes through the IM API directly, as B's own app would, so the app only learns of
        // it by sync.
        imCall(b, "/msg/revoke", "conversationID" to convOf(a, b), "clientMsgID" to gone)
        rule.waitText("Ben revoked a message")

        menu("keep this", "Delete")
        rule.waitText("Message deleted")
        rule.waitFor(what = "deleted for me") { store.visibleMessages(a.userID, convOf(a, b)).none { it.optString("clientMsgID") == keep } }
        // B still sees the message that A deleted, so delete removed it only from A's view.
        assertTrue(store.visibleMessages(b.userID, convOf(a, b)).any { it.optString("clientMsgID") == keep })
    }

    /** Copy, translate, star (then found in Saved messages), report, and react to the peer's message. */
    @Test fun copyTranslateStarReportReact() {
        val (a, b) = users("Ann", "Ben")
        val id = store.sendText(b.userID, a.userID, null, "你好朋友").getString("clientMsgID")
        launch(a, "Ben")
        open("Ben")
        menu("你好朋友", "Copy")
        waitToast("Copied")
        val clip = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)!!
        assertEquals("你好朋友", clip.primaryClip!!.getItemAt(0).text.toString())
        menu("你好朋友", "Translate")
        // The toast text is exactly what the stub's translation returns for this input.
        waitToast("🌐 [EN] 你好朋友")
        menu("你好朋友", "Star")
        waitToast("Saved")
        menu("你好朋友", "Report")
        rule.waitText("Report message")
        rule.onNodeWithText("Fraud").performClick()
        rule.onNodeWithText("Report").performClick()
        waitToast("Reported, thank you")

        // The reaction is tapped from the long-press view itself rather than through menu().
        rule.waitText("你好朋友").performTouchInput { longClick() }
        rule.waitText("👍").performClick()
        rule.waitText("👍 1")
        // A reaction travels as a custom message (content type 110) whose JSON data names the
        // target message, the emoji key and whether it is added.
        rule.waitFor(what = "reaction at the peer") { last(a, b).optInt("contentType") == 110 }
        val r = JSONObject(last(a, b).getJSONObject("customElem").getString("data"))
        assertEquals(listOf("reaction", id, "👍", true), listOf(r.get("taltetroType"), r.get("targetClientMsgID"), r.get("key"), r.get("add")))

        // Leaving the chat lets the Saved messages entry show the starred message under its
        // sender's name.
        back()
        rule.onNodeWithContentDescription("Saved messages").performClick()
        rule.waitText("Ben · ")
        rule.waitText("你好朋友")
    }

    /** A group message's comments: open them from the menu, add one; the count shows under the message. */
    @Test fun groupMessageComments() {
        val (a, b) = users("Ann", "Ben")
        val gid = store.createGroup(b.userID, "Club", listOf(a.userID), null, 2).groupID
        val post = store.sendText(b.userID, null, gid, "vote on the date").getString("clientMsgID")
        launch(a, "Club")
        open("Club")
        menu("vote on the date", "Comments")
        // Inside the comments dialog the only node that accepts text is the comment field.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Saturday")
        rule.onNodeWithText("Send").performClick()
        // The count label uses full-width parentheses, so the match must use them too.
        rule.waitText("Comments（1）")
        rule.waitText("💬 1")
        // Read back through the bridge as B, the group's author, so the comment is shown to be
        // stored on the server.
        assertEquals(listOf("Saturday"), runBlocking { BridgeApi().commentsList(b.imToken, b.userID, gid, post) }.map { it.text })
    }

    /**
     * A new test instance starts this at null, so a non-null value means this test's tap reached
     * the player.
     */
    private var played: DataSource? = null

    /** [from] sends [to] a 3″ voice message of [url]; the player notes each clip it is given. */
    private fun sendVoice(from: String, to: String, url: String) {
        // Every clip is reported as 3000 ms long, and the last data source asked about is
        // remembered.
        ShadowMediaPlayer.setMediaInfoProvider { played = it; ShadowMediaPlayer.MediaInfo(3000, 0) }
        // The message says 3 seconds, which the bubble shows as 3″.
        store.sendMessage(from, to, null, obj("contentType", 103, "soundElem", obj("sourceUrl", url, "duration", 3)))
    }

    /** The clip played is the downloaded one in the cache, all 1500 bytes of it. */
    private fun playedWholeClip() {
        rule.waitFor(what = "played") { played != null }
        // single() fails if the cache holds no .m4a file or more than one, so a leftover partial
        // download would also fail the check.
        val clip = ApplicationProvider.getApplicationContext<Application>().cacheDir.listFiles()!!.single { it.name.endsWith(".m4a") }
        // Path and size are compared together: the player must get the cached file, and the file
        // must hold all 1500 bytes.
        assertEquals(DataSource.toDataSource(clip.absolutePath) to 1500L, played to clip.length())
    }

    /** A voice message plays the downloaded clip and transcribes; an image and a video open in the viewer. */
    @Test fun voiceImageAndVideo() {
        val (a, b) = users("Ann", "Ben")
        val voice = store.putFile("hello.m4a", "audio/mp4", ByteArray(1500))
        val video = store.putFile("clip.mp4", "video/mp4", ByteArray(10))
        sendVoice(b.userID, a.userID, voice)
        store.sendMessage(b.userID, a.userID, null, obj("contentType", 102, "pictureElem",
            obj("sourcePicture", obj("url", store.putFile("p.png", "image/png", ByteArray(10))))))
        store.sendMessage(b.userID, a.userID, null, obj("contentType", 104, "videoElem", obj("videoUrl", video, "duration", 4)))
        launch(a, "Ben")
        open("Ben")
        rule.waitText("▶ 🎤 3″").performClick()
        playedWholeClip()
        menu("▶ 🎤 3″", "Transcribe")
        // The stub's transcript names the file and its size; 1500 bytes shows here as 2 KB.
        waitToast("📝 [Transcript] voice message hello.m4a, 2 KB")

        rule.onNodeWithContentDescription("Photo").performClick()
        // The opened viewer adds a second node described "Photo"; tapping that one must close it
        // again.
        rule.waitFor(what = "image viewer") { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("Photo")[1].performClick()
        rule.waitFor(what = "viewer closed") { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().size == 1 }

        rule.waitText("▶ 4″").performClick()
        rule.waitFor(what = "video viewer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Depth-first search of the dialog's view tree; it returns the first VideoView found, or
        // null.
        fun find(v: View): VideoView? = v as? VideoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The VideoView must be given the video's URL as stored.
        assertEquals(video, shadowOf(find(ShadowDialog.getLatestDialog().window!!.decorView)!!).videoPath)
    }

    /** A voice download cut off partway fails with a toast; the next tap downloads the whole clip again and plays it. */
    @Test fun voiceDownloadCutShortIsFetchedAgain() {
        val (a, b) = users("Ann", "Ben")
        // The first answer's connection drops after 500 of its 1500 bytes; the second is whole.
        val http = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))
        // Serves exactly two connections and then ends; as a daemon thread it never keeps the JVM
        // alive.
        thread(isDaemon = true) {
            // Each request is read once and not parsed. Both replies promise 1500 bytes, but the
            // first sends only 500 before use{} closes the socket, so the client sees a short
            // body.
            for (size in listOf(500, 1500)) http.accept().use { s ->
                s.getInputStream().read(ByteArray(8192))
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1500\r\n\r\n".toByteArray() + ByteArray(size))
            }
        }
        val url = "http://127.0.0.1:${http.localPort}/cut.m4a"
        sendVoice(b.userID, a.userID, url)
        launch(a, "Ben")
        open("Ben")
        rule.waitText("▶ 🎤 3″").performClick()
        // The first tap gets the cut-off answer and must fail rather than play.
        waitToast("Playback failed")
        rule.waitText("▶ 🎤 3″").performClick()
        // The second tap must fetch again and get the whole 1500 bytes, and the failed partial
        // must not remain as a second .m4a.
        playedWholeClip()
        http.close()
    }
}
