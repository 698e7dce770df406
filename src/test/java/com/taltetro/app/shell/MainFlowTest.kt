package com.taltetro.app.shell

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.AppTestRunner
import com.taltetro.app.MainActivity
import com.taltetro.app.TaltetroApp
import com.taltetro.app.TestServer
import com.taltetro.app.core.AppState
import com.taltetro.app.core.Config
import com.taltetro.app.core.Credentials
import com.taltetro.app.core.DeepLink
import com.taltetro.app.core.DeepLinks
import com.taltetro.app.core.NotifyGuide
import com.taltetro.app.core.Session
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.launchMain
import com.taltetro.app.pump
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import com.taltetro.stubserver.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig

internal fun app(): TaltetroApp = ApplicationProvider.getApplicationContext()

/** Marks the keep-alive guide as shown, so it does not cover the screen in tests about other things. */
internal fun skipGuide() {
    app().getSharedPreferences("taltetro", Context.MODE_PRIVATE).edit().putBoolean("notifyGuidePrompted", true).commit()
}

/**
 * Each test has a new Application, but lifecycle keeps the first one in a static AndroidViewModelFactory, so
 * AndroidViewModels (AuthViewModel and its Session) would read an earlier test's preferences: forget it.
 */
internal fun freshTest() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Activities a test started; [closeStarted] ends them, so no screen of one test keeps running into the next. */
private val started = mutableListOf<ActivityScenario<MainActivity>>()
internal fun start(intent: Intent? = null): ActivityScenario<MainActivity> =
    (if (intent == null) launchMain() else ActivityScenario.launch<MainActivity>(intent)).also { started += it }
internal fun closeStarted() {
    started.forEach { runCatching { it.close() } }
    started.clear()
}

/** Starts the app logged in as [c] (stored session), optionally opened with a link, and waits for the bottom bar. */
internal fun ComposeTestRule.startAs(c: Credentials, intent: Intent? = null): ActivityScenario<MainActivity> {
    skipGuide()
    TestServer.loginAs(c)
    val sc = start(intent)
    waitText("Moments", substring = false)
    return sc
}

internal fun linkIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), app(), MainActivity::class.java)

/** Fills the login form and submits it. */
internal fun ComposeTestRule.logIn(phone: String, password: String) {
    onNodeWithText("Phone").performTextInput(phone)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Log in").performClick()
}

/** Logs out from the Me tab's button and waits for the login screen. */
internal fun ComposeTestRule.logOut() {
    // The tab's sections may still be loading and moving the button: its click action, not a touch at a stale place.
    onNodeWithText("Log out").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    waitText("No account? Sign up")
}

internal fun ComposeTestRule.gone(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

internal fun notes(): List<Notification> =
    shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications
internal val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
internal val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** The logged-in main flow: links, dialogs, tabs, language, presence and forced logout. */
@RunWith(AppTestRunner::class)
@RConfig(qualifiers = "w400dp-h800dp")
class MainFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val store get() = TestServer.store

    @Before fun fresh() = freshTest()
    @After fun closeActivities() = closeStarted()

    /** Links of the intents MainActivity is opened with (onCreate) or handed later (onNewIntent) wait in DeepLinks. */
    @Test fun linksOfMainActivityIntentsReachDeepLinks() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java, linkIntent("${Config.WEB_ORIGIN}/?join=abc123")).setup()
        assertEquals(DeepLink.Join("abc123"), DeepLinks.consume())
        ctl.newIntent(linkIntent("${Config.WEB_ORIGIN}/?adduser=u42"))
        assertEquals(DeepLink.AddUser("u42"), DeepLinks.consume())
        // Any other link of the origin is no deep link.
        ctl.newIntent(linkIntent("${Config.WEB_ORIGIN}/terms?join="))
        assertNull(DeepLinks.pending)
        ctl.pause().stop().destroy()
    }

    @Test fun joinLinkJoinsAndOpensTheGroupChat() {
        val a = TestServer.register("Ann")
        val b = TestServer.register("Ben")
        val gid = store.createGroup(b.userID, "Hikers", emptyList(), emptyList(), 2).groupID
        val link = runBlocking { BridgeApi().inviteCreate(b.imToken, b.userID, gid) }.link
        rule.startAs(a, linkIntent(link))
        rule.waitText("Join group")
        rule.waitText("Hikers")
        rule.onNodeWithText("Join").performClick()
        rule.waitFor(what = "group chat open") { AppState.currentConversationID == Store.groupConversationID(gid) }
        assertNotNull(store.member(gid, a.userID))
        assertTrue(rule.gone("Join group"))
    }

    @Test fun addUserLinkSendsAFriendRequest() {
        val a = TestServer.register("Amy")
        val b = TestServer.register("Bo")
        rule.startAs(a, linkIntent("${Config.WEB_ORIGIN}/?adduser=${b.userID}"))
        rule.waitText("Send a friend request to ${b.userID}")
        rule.onNodeWithText("Send").performClick()
        rule.waitFor(what = "application") { store.applicationsTo(b.userID).any { it.optString("fromUserID") == a.userID } }
        rule.waitFor(what = "dialog closed") { rule.gone("Add friend") }
    }

    /** Due while battery optimisation applies (Robolectric's default); shown once after login, then not again. */
    @Test fun keepAliveGuideShowsOnceWhenDue() {
        assertTrue(NotifyGuide.needsGuide(app()))
        TestServer.loginAs(TestServer.register("Gus"))
        val sc = start()
        rule.waitText("Allow running in the background")
        rule.onNodeWithText("Got it").performClick()
        rule.waitFor(what = "guide closed") { rule.gone("Allow running in the background") }
        sc.recreate()
        rule.waitText("Moments", substring = false)
        rule.pump(300)
        assertTrue(rule.gone("Allow running in the background"))
        // Not due once the app may run in the background and notifications are allowed.
        shadowOf(app().getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app().packageName, true)
        assertFalse(NotifyGuide.needsGuide(app()))
    }

    @Test fun switchingLanguageRelabelsTheBottomBar() {
        rule.startAs(TestServer.register("Lou"))
        rule.onNodeWithText("Me").performClick()
        rule.onNodeWithText("中文").performScrollTo().performClick()
        rule.waitText("通讯录")
        rule.waitText("朋友圈")
        assertTrue(rule.gone("Contacts") && rule.gone("Moments"))
    }

    @Test fun presenceHeartbeatReachesTheServer() {
        val a = TestServer.register("Pia")
        val seen = { runBlocking { BridgeApi().presenceGet(a.imToken, a.userID, listOf(a.userID)) }[a.userID] }
        assertNull(seen())
        rule.startAs(a)
        rule.waitFor(what = "last seen") { seen() != null }
    }

    @Test fun kickOrTokenExpiryLogsOutToTheLoginScreen() {
        val a = TestServer.register("Kay")
        val phone = TestServer.lastPhone
        rule.startAs(a)
        store.kick(a.userID)
        rule.waitText("No account? Sign up")
        assertNull(Session(app()).load())
        rule.logIn(phone, "pass1234")
        rule.waitText("Moments", substring = false)
        store.expireTokens(a.userID)
        rule.waitText("No account? Sign up")
        assertNull(Session(app()).load())
    }

    @Test fun tabsSwitchBetweenChatsContactsMomentsAndMe() {
        val a = TestServer.register("Tia")
        runBlocking { BridgeApi().momentsCreate(a.imToken, a.userID, "Sunny hike", emptyList()) }
        rule.startAs(a)
        rule.onNodeWithText("Contacts").performClick()
        rule.waitText("Official accounts")
        rule.onNodeWithText("Moments").performClick()
        rule.waitText("Sunny hike")
        rule.onNodeWithText("Me").performClick()
        rule.waitText("Log out")
        rule.onNodeWithText("Chats").performClick()
        rule.waitText("Search chats")
        assertTrue(rule.gone("Log out"))
    }
}
