package com.taltetro.app.tabs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.taltetro.app.appComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.MainActivity
import com.taltetro.app.TestServer
import com.taltetro.app.chat.AnyThreadToast
import com.taltetro.app.core.AppState
import com.taltetro.app.core.Credentials
import com.taltetro.app.launchMain
import com.taltetro.app.waitFor
import com.taltetro.app.waitNode
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

/**
 * The tab tests' common steps: fresh users, the app started on a tab, pickers, toasts, counts.
 * Screens toast from the thread that answered (see AnyThreadToast). On a screen wider than the
 * platform's preferred dialog width (320dp) a dialog never lets Compose settle under Robolectric,
 * so these run on a narrow one.
 */
@Config(qualifiers = "w320dp-h800dp", shadows = [AnyThreadToast::class])
abstract class TabTest {
    @get:Rule open val rule: ComposeTestRule = appComposeRule()
    val store: Store get() = TestServer.store
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Fresh users; the first is the app's user, friends with the others. */
    fun users(vararg names: String): List<Credentials> = names.map { TestServer.register(it) }
        .also { l -> l.drop(1).forEach { store.makeFriends(l[0].userID, it.userID) } }

    /** Starts the app signed in as [a] (keep-alive guide already seen) and opens the bottom-bar [tab]. */
    fun start(a: Credentials, tab: String = "Chats"): ActivityScenario<MainActivity> {
        app.getSharedPreferences("taltetro", 0).edit().putBoolean("notifyGuidePrompted", true).commit()
        TestServer.loginAs(a)
        val sc = launchMain()
        rule.waitText("Moments", substring = false)
        rule.onNode(hasText(tab, substring = false) and hasClickAction()).performClick()
        return sc
    }

    fun click(text: String, exact: Boolean = false) = rule.waitText(text, substring = !exact).performClick()

    /** The node showing [text] inside the open dialog. */
    fun inDialog(text: String) = (hasText(text, substring = true) and hasAnyAncestor(isDialog())).let { m ->
        rule.waitNode(m, "'$text' in a dialog", useUnmergedTree = false)
        rule.onNode(m)
    }

    /**
     * Sets a field's text through its semantics action, as an input method commits it. Typing
     * first focuses the field, which under Robolectric does not reliably reach a dialog's window.
     */
    fun SemanticsNodeInteraction.enter(text: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    fun dialogField() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /** Long-presses [text] and picks [item] from the menu that opens. */
    fun menu(text: String, item: String) {
        rule.waitText(text).performTouchInput { longClick() }
        click(item, exact = true)
    }

    fun back() = rule.onAllNodesWithContentDescription("返回")[0].performClick()

    fun waitChat(conversationID: String) =
        rule.waitFor(what = "chat $conversationID open") { AppState.currentConversationID == conversationID }

    fun count(text: String, exact: Boolean = false) =
        rule.onAllNodesWithText(text, substring = !exact, useUnmergedTree = true).fetchSemanticsNodes().size

    fun countDesc(desc: String) = rule.onAllNodesWithContentDescription(desc, useUnmergedTree = true).fetchSemanticsNodes().size

    fun gone(text: String) = count(text) == 0

    fun waitGone(text: String) = rule.waitFor(what = "'$text' gone") { gone(text) }

    fun waitToast(text: String) = rule.waitFor(what = "toast '$text'") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /** The colour a text node is drawn in. */
    fun colorOf(node: SemanticsNodeInteraction): Color {
        val out = mutableListOf<TextLayoutResult>()
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(out)
        return out[0].layoutInput.style.color
    }

    /** A 1×1 PNG in the cache, as a picker would hand it over. */
    fun png(name: String): Uri = Uri.fromFile(File(app.cacheDir, "$name.png").apply {
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
    })

    /** Answers the image picker the screen just started with [uri]. */
    fun pick(sc: ActivityScenario<MainActivity>, uri: Uri) {
        val req = started { it.action == Intent.ACTION_GET_CONTENT }
        sc.onActivity { shadowOf(it).receiveResult(req, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** Waits for the next activity the app starts that matches [match] (earlier unrelated ones are skipped). */
    fun started(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        rule.waitFor(what = "started activity") { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match); found != null }
        return found!!
    }
}
