package com.taltetro.app.shell

import com.taltetro.app.appComposeRule
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.taltetro.app.AppTestRunner
import com.taltetro.app.MainActivity
import com.taltetro.app.TestServer
import com.taltetro.app.core.AppState
import com.taltetro.app.core.Credentials
import com.taltetro.app.core.KeepAliveService
import com.taltetro.app.core.TaltetroFirebaseMessagingService
import com.taltetro.app.im.ConnState
import com.taltetro.app.im.IM
import com.taltetro.app.pump
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Notifications, push, the keep-alive service and the crash log: the entries the system calls. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class NotifyTest {
    @get:Rule val rule = appComposeRule()
    private val store get() = TestServer.store

    @Before fun fresh() = freshTest()
    @After fun closeActivities() = closeStarted()
    private lateinit var ann: Credentials
    private lateinit var bob: Credentials

    /** Ann logs in through the app's start, then the app goes to the background (onStop). */
    private fun annInBackground(): ActivityScenario<MainActivity> {
        ann = TestServer.register("Ann")
        bob = TestServer.register("Bob")
        store.makeFriends(ann.userID, bob.userID)
        return rule.startAs(ann).also { it.moveToState(Lifecycle.State.CREATED) }
    }

    private fun waitNote(title: String, text: String, channel: String = "messages") =
        rule.waitFor(what = "notification $title: $text") {
            notes().any { it.title == title && it.text == text && it.channelId == channel }
        }

    @Test fun newMessagesNotifyInTheBackgroundOnly() {
        val sc = annInBackground()
        listOf(
            """{"contentType":101,"textElem":{"content":"Hi Ann"}}""" to "Hi Ann",
            """{"contentType":102,"pictureElem":{}}""" to "[Photo]",
            """{"contentType":103,"soundElem":{}}""" to "[Voice]",
            """{"contentType":104,"videoElem":{}}""" to "[Video]",
            """{"contentType":105,"fileElem":{}}""" to "[File]",
            """{"contentType":114,"quoteElem":{"text":"Agreed"}}""" to "Agreed",
        ).forEach { (msg, shown) ->
            store.sendMessage(bob.userID, ann.userID, null, JSONObject(msg))
            waitNote("Bob", shown)
        }
        // Back on screen: neither the chat list nor Bob's open chat raises one.
        sc.moveToState(Lifecycle.State.RESUMED)
        app().getSystemService(NotificationManager::class.java)!!.cancelAll()
        store.sendText(bob.userID, ann.userID, null, "seen on the list")
        rule.waitText("seen on the list")
        rule.onNodeWithText("Bob").performClick()
        rule.waitFor(what = "chat open") { AppState.currentConversationID != null }
        store.sendText(bob.userID, ann.userID, null, "seen in the chat")
        rule.waitText("seen in the chat")
        rule.pump(300)
        assertEquals(emptyList<String>(), notes().map { it.text })
    }

    @Test fun secretMessageShowsOnlyThePlaceholder() {
        annInBackground()
        store.sendCustom(bob.userID, ann.userID, null, """{"taltetroType":"secret","ct":"vault code 1234"}""", "", "")
        waitNote("Bob", "[Secret message]")
        assertFalse(notes().any { it.text.orEmpty().contains("1234") })
    }

    @Test fun fcmNewTokenIsReportedToIm() {
        val fay = TestServer.register("Fay")
        runBlocking { IM.login(fay.userID, fay.imToken) }
        Robolectric.buildService(TaltetroFirebaseMessagingService::class.java).create().get().onNewToken("fcm_${fay.userID}")
        rule.waitFor(what = "token on the server") { store.user(fay.userID).fcmToken == "fcm_${fay.userID}" }
    }

    @Test fun fcmMessageInTheBackgroundShowsANotification() {
        AppState.inForeground = false // no screen of the app is open in this test
        val svc = Robolectric.buildService(TaltetroFirebaseMessagingService::class.java).create().get()
        svc.onMessageReceived(RemoteMessage.Builder("push@fcm.googleapis.com")
            .addData("title", "Dora").addData("content", "Lunch at one?").addData("sendID", "u_dora").build())
        // A push without texts or IDs still says something.
        svc.onMessageReceived(RemoteMessage.Builder("push@fcm.googleapis.com").addData("x", "1").build())
        assertEquals(setOf("Dora" to "Lunch at one?", "TalteTro" to "You have a new message"),
            notes().map { it.title to it.text }.toSet())
    }

    @Test fun keepAliveServiceRunsInTheForegroundAndLogsImBackIn() {
        val kit = TestServer.register("Kit")
        TestServer.loginAs(kit)
        // The connection is down (a login with a stale token failed), as when the system restarts the service.
        runBlocking { runCatching { IM.login(kit.userID, "stale") } }
        assertEquals(ConnState.FAILED, IM.connState.value)
        val ctl = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        assertEquals("Message service running", shadowOf(ctl.get()).lastForegroundNotification.text)
        rule.waitFor(what = "IM back online") { store.isOnline(kit.userID) && IM.connState.value == ConnState.CONNECTED }
        assertEquals(kit.userID, AppState.myUserID)
        // A kicked session is not logged back in by a restart of the service.
        store.kick(kit.userID)
        rule.waitFor(what = "kicked") { IM.connState.value == ConnState.KickedOffline }
        ctl.startCommand(0, 2)
        rule.pump(500)
        assertFalse(store.isOnline(kit.userID))
        ctl.destroy()
    }

    /** The start hands on the crash log of the previous run; a crash of this run is written for the next. */
    @Test fun startWithACrashLogHandsItOnAndWritesTheNextCrash() {
        val app = app()
        // Written whole at once: the start's own check of the file, begun before this test, may still be running.
        val crash = File(app.filesDir, "last_crash.txt")
        File(app.filesDir, "crash.tmp").apply { writeText("u1\n---\nboom") }.renameTo(crash)
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            app.onCreate() // the app's start, now with a crash log on disk
            rule.waitFor(what = "crash log handed on") { !crash.exists() }
            assertEquals("u1\n---\nboom", File(app.filesDir, "crash_reported.txt").readText())
            assertTrue(ShadowLog.getLogsForTag("TalteTro").any { it.msg.contains("boom") })
            AppState.myUserID = "u2"
            val ex = IllegalStateException("kaboom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), ex)
            assertTrue(crash.readText().startsWith("u2\n---\njava.lang.IllegalStateException: kaboom"))
            assertSame(ex, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
