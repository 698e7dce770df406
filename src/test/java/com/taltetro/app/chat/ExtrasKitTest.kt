package com.taltetro.app.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import com.taltetro.app.appComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.MainActivity
import com.taltetro.app.TestServer
import com.taltetro.app.core.Credentials
import com.taltetro.app.launchMain
import com.taltetro.app.waitFor
import com.taltetro.app.waitNode
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import org.json.JSONObject
import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowToast

/** Steps shared by the chat-extras and group-panel tests: users, the app in a chat, taps, pickers, what the server holds. */
@Config(qualifiers = "w320dp-h640dp", shadows = [AnyThreadToast::class])
abstract class XBase {
    @get:Rule val rule = appComposeRule()
    val store: Store get() = TestServer.store
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var sc: ActivityScenario<MainActivity>

    /** Makes names unique to this test: an app started by an earlier test may still list its chats for a moment. */
    val tag = "${System.nanoTime() / 1000 % 10000}"

    /** Fresh users named [names] + [tag], the first friends with the others. */
    fun users(vararg names: String): List<Credentials> = names.map { TestServer.register(it + tag) }
        .also { l -> l.drop(1).forEach { store.makeFriends(l[0].userID, it.userID) } }

    /** Starts the app as [me] (keep-alive guide already seen) and opens the conversation titled [title]. */
    fun openChat(me: Credentials, title: String) {
        app.getSharedPreferences("taltetro", 0).edit().putBoolean("notifyGuidePrompted", true).commit()
        TestServer.loginAs(me)
        sc = launchMain()
        rule.waitText(title, substring = false).performClick()
        rule.waitFor(what = "chat") { has(desc = "Scheduled messages") }
    }

    /** [a]'s chat with [b] open, [b] having written [first]. */
    fun pairChat(a: Credentials, b: Credentials, first: String = "hi") {
        store.sendText(b.userID, a.userID, null, first)
        openChat(a, b.nickname)
    }

    fun has(text: String? = null, desc: String? = null) = rule.onAllNodes(
        if (text != null) hasText(text, substring = true) else hasContentDescription(desc!!), useUnmergedTree = true,
    ).fetchSemanticsNodes().isNotEmpty()

    /** Taps the icon described [desc] (scrolled into view when in a scrolling row). */
    fun tap(desc: String): SemanticsNodeInteraction {
        rule.waitFor(what = "icon '$desc'") { has(desc = desc) }
        return rule.onAllNodes(hasContentDescription(desc))[0].also { runCatching { it.performScrollTo() } }.performClick()
    }

    fun click(text: String, exact: Boolean = false) = try {
        rule.waitText(text, substring = !exact).also { runCatching { it.performScrollTo() } }.performClick()
    } catch (e: AssertionError) { throw AssertionError("${e.message}; last toast: ${ShadowToast.getTextOfLatestToast()}") }

    /** The node showing [text] inside a dialog. */
    fun inDialog(text: String): SemanticsNodeInteraction =
        rule.waitNode(hasText(text, substring = true) and hasAnyAncestor(isDialog()), "'$text' in a dialog")

    private fun field() = rule.onAllNodes(hasSetTextAction()).onLast()
    fun type(text: String) = field().performTextInput(text)
    fun clear() = field().performTextClearance()
    /** The text fields of the open dialog. */
    fun dialogFields() = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
    fun input(): String = field().fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
    fun send(text: String) { type(text); tap("Send"); rule.waitFor { input() == "" } }

    /** Picks [item] in the attach menu, then answers the picker it starts with [uri]. */
    fun attach(item: String, uri: Uri? = null) {
        tap("More")
        click(item)
        if (uri != null) answerPicker(Intent().setData(uri))
    }

    /** Answers the activity the app started for a result with [data], after [before] saw its intent. */
    fun answerPicker(data: Intent?, before: (Intent) -> Unit = {}) = sc.onActivity { a ->
        val started = shadowOf(a).nextStartedActivityForResult
        before(started.intent)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** Waits for [cond]; a timeout names the last toast, which tells what went wrong. */
    fun until(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) = try { rule.waitFor(timeoutMs, what, cond) }
        catch (e: AssertionError) { throw AssertionError("${e.message}; last toast: ${ShadowToast.getTextOfLatestToast()}") }

    fun toast(text: String) = until("toast '$text'") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    fun count(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size

    fun conv(a: Credentials, b: Credentials) = Store.singleConversationID(a.userID, b.userID)

    /** The messages [viewer] sees in [convID], as the server stores them. */
    fun seen(viewer: Credentials, convID: String): List<JSONObject> = store.visibleMessages(viewer.userID, convID)

    /** The custom payloads [viewer] sees in [convID]. */
    fun customs(viewer: Credentials, convID: String): List<JSONObject> = seen(viewer, convID)
        .filter { it.optInt("contentType") == 110 }.map { JSONObject(it.getJSONObject("customElem").getString("data")) }
}

/**
 * Toasts from any thread. The rule runs the screen's coroutines unconfined, so one that toasts after a bridge call
 * goes on on the IO thread that answered (in the app it is back on the main thread), which has no looper.
 * Dialogs settle under Robolectric only on a screen no wider than the platform's preferred dialog width (320dp),
 * so the chat tests run on one that narrow.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @field:RealObject private lateinit var real: Toast

    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) = Shadow.invokeConstructor(
        Toast::class.java, real, ClassParameter.from(Context::class.java, context),
        ClassParameter.from(Looper::class.java, looper ?: Looper.myLooper() ?: Looper.getMainLooper()),
    )
}
