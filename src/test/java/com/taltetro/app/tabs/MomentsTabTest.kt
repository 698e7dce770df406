/*
 * Covers the Moments tab under Robolectric: posts, likes and comments are seeded through BridgeApi
 * calls made with each user's token, the tab is opened through TabTest's start, and the checks
 * read both the screen, mostly by text and by counting content descriptions, and the feed the
 * server returns to the same API.
 */
package com.taltetro.app.tabs

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import com.taltetro.app.core.Config
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Moments tab: the feed, posting with images, like, comment, delete, preview and errors. */
@RunWith(AppTestRunner::class)
class MomentsTabTest : TabTest() {
    /**
     * One client serves both seeding and the server-side checks.
     */
    private val api = BridgeApi()

    /** Mine and my friends' posts with author, time, text, images, likers and comments; a stranger's stay out; only mine has delete. */
    @Test fun feedShowsPostsOfMeAndMyFriends() {
        val (a, b) = users("Amy", "Ben")
        val c = TestServer.register("Cy")
        // Two small files stored in the stub server's store; what putFile returns is passed as the
        // image list of Ben's post.
        val imgs = (1..2).map { store.putFile("p$it.png", "image/png", ByteArray(8)) }
        // The block's value is Ben's post, kept for its creation time.
        val theirs = runBlocking {
            val mine = api.momentsCreate(a.imToken, a.userID, "my own note", emptyList())
            api.momentsLike(b.imToken, b.userID, mine.id)
            api.momentsCreate(c.imToken, c.userID, "stranger post", emptyList())
            api.momentsCreate(b.imToken, b.userID, "Ben at the lake", imgs)
                .also { api.momentsComment(b.imToken, b.userID, it.id, "water is cold") }
        }
        start(a, "Moments")
        rule.waitText("Ben at the lake")
        // The screen shows the post time as month-day hour:minute in the default locale, so the
        // expected text is formatted the same way.
        rule.waitText(SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(theirs.createdAt)))
        // Comments show as author and text joined by a full-width colon.
        rule.waitText("Ben：water is cold")
        rule.waitFor(what = "two photos") { countDesc("Photo") == 2 }
        rule.waitText("my own note")
        // Ben's like on Amy's post shows as a heart followed by the likers' names.
        rule.waitText("❤ Ben")
        assertTrue(gone("stranger post"))
        // Only Amy's own post offers Delete.
        assertEquals(1, countDesc("Delete"))
    }

    /** Nine picked images are uploaded and all show in the composer; the post shows them; a tap previews one. */
    @Test fun postTextWithNineImagesAndPreviewOne() {
        val (a) = users("Amy")
        val sc = start(a, "Moments")
        rule.onNodeWithContentDescription("New post").performClick()
        dialogField().enter("nine views")
        for (i in 0 until 9) {
            // Picking waits while the previous image uploads.
            val button = rule.onNode(hasText("Images $i/9") and hasClickAction())
            rule.waitFor(what = "picker enabled") { runCatching { button.assertIsEnabled() }.isSuccess }
            button.performClick()
            pick(sc, png("pic$i"))
        }
        rule.waitText("Images 9/9")
        // Every thumbnail fits the grid, the 7th to 9th too.
        assertEquals(9, countDesc("Remove"))
        // With nine picked, the picker turns off.
        rule.onNode(hasText("Images 9/9") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasText("Post", substring = false) and hasClickAction()).performClick()
        // The composer closes after posting.
        waitGone("Images 9/9")
        rule.waitText("nine views")
        rule.waitFor(what = "nine photos") { countDesc("Photo") == 9 }
        val post = runBlocking { api.momentsFeed(a.imToken, a.userID) }.single()
        // Nine distinct URLs: each image kept its own.
        assertEquals(9, post.images.toSet().size)
        assertTrue(post.images.all { it.startsWith(Config.WEB_ORIGIN + "/files/") })

        rule.onAllNodesWithContentDescription("Photo")[0].performClick()
        rule.waitFor(what = "preview") { countDesc("Image preview") == 1 }
    }

    @Test fun likeUnlikeCommentAndDeleteMine() {
        val (a) = users("Amy")
        runBlocking { api.momentsCreate(a.imToken, a.userID, "my sunset", emptyList()) }
        start(a, "Moments")
        rule.waitText("my sunset")
        // Reads the likers' IDs from the server after each toggle.
        val likes = { runBlocking { api.momentsFeed(a.imToken, a.userID) }.single().likes.map { it.userID } }
        rule.onNodeWithContentDescription("Like").performClick()
        rule.waitText("❤ Amy")
        assertEquals(listOf(a.userID), likes())
        // Like toggles, so a second tap takes the like back.
        rule.onNodeWithContentDescription("Like").performClick()
        waitGone("❤ Amy")
        assertEquals(emptyList<String>(), likes())

        rule.onNodeWithContentDescription("Comment").performClick()
        dialogField().enter("lovely")
        inDialog("Send").performClick()
        rule.waitText("Amy：lovely")
        // The comment is stored once, with the text as typed.
        assertEquals("lovely", runBlocking { api.momentsFeed(a.imToken, a.userID) }.single().comments.single().text)

        rule.onNodeWithContentDescription("Delete").performClick()
        waitGone("my sunset")
        assertTrue(runBlocking { api.momentsFeed(a.imToken, a.userID) }.isEmpty())
    }

    /** A blank post can't be sent; a like on a post its author deleted meanwhile fails as a toast, shown again next time. */
    @Test fun blankPostRefusedAndFailuresToast() {
        val (a, b) = users("Amy", "Ben")
        val post = runBlocking { api.momentsCreate(b.imToken, b.userID, "soon gone", emptyList()) }
        start(a, "Moments")
        rule.waitText("soon gone")
        rule.onNodeWithContentDescription("New post").performClick()
        dialogField().enter("   ")
        // Whitespace alone keeps Post disabled.
        rule.onNode(hasText("Post", substring = false) and hasClickAction()).assertIsNotEnabled()
        rule.onNodeWithContentDescription("Close").performClick()
        // The composer's image counter going away shows the dialog closed.
        waitGone("Images 0/9")

        // Ben deletes his post behind the screen's back, so Amy's tab still lists it.
        runBlocking { api.momentsDelete(b.imToken, b.userID, post.id) }
        rule.onNodeWithContentDescription("Like").performClick()
        waitToast("post not found")
        // Count of toasts so far; the same error text shown again can only be told apart by this
        // count.
        val shown = ShadowToast.shownToastCount()
        rule.onNodeWithContentDescription("Like").performClick()
        rule.waitFor(what = "toast again") { ShadowToast.shownToastCount() == shown + 1 }
        // The failed like leaves the post on screen.
        rule.waitText("soon gone")
    }
}
