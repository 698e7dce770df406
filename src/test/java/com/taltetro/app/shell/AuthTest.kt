/*
 * Tests the login screen's account flows through MainActivity against the in-process TestServer:
 * sign-up, login, auto-login from the stored Session, refused input, logout, language switch and
 * legal links. Each test opens screens with start(), which records them so closeStarted can end
 * them after the test. Before any screen opens, freshTest drops the cached ViewModel factory so
 * Session reads this test's preferences, and skipGuide keeps the keep-alive guide off the screen.
 * Tests check both the UI and the server state in TestServer.store.
 */
package com.taltetro.app.shell

import com.taltetro.app.appComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.taltetro.app.AppTestRunner
import com.taltetro.app.TestServer
import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n
import com.taltetro.app.core.Session
import com.taltetro.app.im.IM
import com.taltetro.app.waitFor
import com.taltetro.app.waitText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig

/** Register, log in, auto-login and log out, all from MainActivity. */
@RunWith(AppTestRunner::class)
@RConfig(qualifiers = "w400dp-h800dp")
class AuthTest {
    @get:Rule val rule = appComposeRule()
    /**
     * A getter rather than a stored value, so each read sees the TestServer's current store.
     */
    private val store get() = TestServer.store

    @After fun closeActivities() = closeStarted()

    @Before fun fresh() {
        // Must run before start(); otherwise AuthViewModel would read an earlier test's
        // preferences.
        freshTest()
        skipGuide()
    }

    @Test fun registerWithABlankNicknameBecomesUserPhone() {
        // "137" plus the clock's nanoseconds modulo 100,000,000, zero-padded to 8 digits: for
        // example, a remainder of 12345 gives "13700012345".
        val phone = "137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        start()
        rule.waitText("No account? Sign up").performClick()
        rule.onNodeWithText("Phone").performTextInput(phone)
        rule.onNodeWithText("Password").performTextInput("secret99")
        rule.onNodeWithText("Sign up & log in").performClick()
        rule.waitText("Moments", substring = false)
        // A blank nickname becomes "User" plus the phone, both on the server and in the locally
        // stored session.
        assertEquals("User$phone", store.userByPhone(phone).nickname)
        assertEquals("User$phone", Session(app()).load()!!.nickname)
    }

    /** Logging in stores the session; a restart logs in again from it without the form. */
    @Test fun logInThenRestartLogsInFromTheStoredSession() {
        val c = TestServer.register("Lena")
        val sc = start()
        // "pass1234" is the password these tests use for accounts made by TestServer.register.
        rule.logIn(TestServer.lastPhone, "pass1234")
        rule.waitText("Moments", substring = false)
        assertEquals(c.userID, Session(app()).load()!!.userID)
        sc.close()
        runBlocking { IM.logout() } // the old process is gone with its IM session
        // The user must be offline here, so the online check below can only pass once the restart
        // logs in again.
        assertFalse(store.isOnline(c.userID))
        start()
        rule.waitText("Moments", substring = false)
        // The restart logs in without the form, and that happens asynchronously, so the test polls
        // for it.
        rule.waitFor(what = "online again") { store.isOnline(c.userID) }
    }

    @Test fun wrongPasswordShowsTheServersErrorAndStays() {
        TestServer.register("Wes")
        start()
        rule.logIn(TestServer.lastPhone, "wrong")
        rule.waitText("Wrong phone number or password")
        // gone matches by substring, so no node may even contain "Moments".
        assertTrue(rule.gone("Moments"))
        assertNull(Session(app()).load())
    }

    @Test fun emptyFieldsAreRefused() {
        start()
        rule.waitText("No account? Sign up")
        val submit = rule.onNodeWithText("Log in")
        // The button stays disabled until both fields hold non-blank text.
        submit.assertIsNotEnabled()
        rule.onNodeWithText("Phone").performTextInput("13900000000")
        submit.assertIsNotEnabled()
        rule.onNodeWithText("Password").performTextInput("   ")
        // A password of only spaces still counts as empty.
        submit.assertIsNotEnabled()
        rule.onNodeWithText("Password").performTextInput("x")
        // Text input appends, so the password is now "   x", which is non-blank.
        submit.assertIsEnabled()
    }

    @Test fun aStoredSessionTheServerRefusesIsClearedAndShowsLogin() {
        val c = TestServer.register("Rex")
        TestServer.loginAs(c)
        // The stored session now holds tokens the server refuses.
        store.expireTokens(c.userID)
        start()
        // Clearing happens after the server refuses the session, so the test waits for it.
        rule.waitFor(what = "session cleared") { Session(app()).load() == null }
        rule.waitText("No account? Sign up")
    }

    @Test fun logOutFromTheMeTab() {
        val c = TestServer.register("Otto")
        rule.startAs(c)
        rule.onNodeWithText("Me").performClick()
        rule.logOut()
        assertNull(Session(app()).load())
        rule.waitFor(what = "offline") { !store.isOnline(c.userID) }
    }

    @Test fun switchLanguageOnTheLoginScreen() {
        start()
        rule.waitText("No account? Sign up")
        rule.onNodeWithText("中文").performClick()
        rule.waitText("没有账号？去注册")
        rule.onNodeWithText("登录").assertIsNotEnabled()
        // The choice is saved under "lang" in the "taltetro" preferences; mode 0 is private.
        assertEquals("zh", app().getSharedPreferences("taltetro", 0).getString("lang", null))
        rule.onNodeWithText("English").performClick()
        rule.waitText("No account? Sign up")
        assertEquals("en", L10n.lang)
    }

    @Test fun termsAndPrivacyLinksOpenTheWebPages() {
        start()
        rule.waitText("No account? Sign up")
        rule.onNodeWithText("Terms", substring = true).performClick()
        // nextStartedActivity removes each intent it returns, so the next read sees the privacy
        // page.
        assertEquals("${Config.WEB_ORIGIN}/terms", shadowOf(app()).nextStartedActivity.data.toString())
        rule.onNodeWithText("Privacy Policy").performClick()
        assertEquals("${Config.WEB_ORIGIN}/privacy", shadowOf(app()).nextStartedActivity.data.toString())
    }
}
