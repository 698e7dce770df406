package com.taltetro.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltetro.app.core.Credentials
import com.taltetro.app.core.Session
import com.taltetro.app.data.ChatApi
import com.taltetro.stubserver.Store
import com.taltetro.stubserver.StubServer
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.Sandbox

/**
 * Starts the stub server inside the sandbox before Robolectric creates TaltetroApp, so the app's
 * Config (read once per sandbox) already points at it.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        sandbox.bootstrappedClass<Any>(TestServer::class.java).getMethod("start").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    /** Ends the activities the test launched, so no screen keeps running into the next test. */
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        Class.forName(TestServer::class.java.name, true, bootstrappedMethod.declaringClass.classLoader)
            .getMethod("closeLaunched").invoke(null)
        super.afterTest(method, bootstrappedMethod)
    }
}

/** One stub server per sandbox; tests act as other users through its store. */
object TestServer {
    lateinit var server: StubServer
    private val counter = AtomicInteger((System.nanoTime() % 100000).toInt())

    /** Sandboxes of other configurations run their own server: the setting follows the running one. */
    @JvmStatic fun start() {
        if (!::server.isInitialized) server = StubServer.start()
        System.setProperty("taltetro.server", server.origin())
        // lifecycle keeps the first test's Application for AndroidViewModels; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    val launched = mutableListOf<ActivityScenario<*>>()

    @JvmStatic fun closeLaunched() {
        launched.forEach { runCatching { it.close() } }
        launched.clear()
    }

    val store: Store get() = server.store()

    /** A new account made through the app's own chat API. */
    fun register(nickname: String, password: String = "pass1234"): Credentials {
        val phone = "139" + counter.incrementAndGet().toString().padStart(8, '0')
        val r = runBlocking { ChatApi().register(phone, password, nickname) }
        return Credentials(r.userID, r.imToken, r.chatToken, nickname).also { lastPhone = phone }
    }
    var lastPhone = ""

    /** Stores [c] as the session the app logs in from at start. */
    fun loginAs(c: Credentials) = Session(ApplicationProvider.getApplicationContext<Application>()).save(c)
}

/** Launches the app's start activity. */
fun launchMain(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { TestServer.launched += it }

/** Lets background work (the SDK and the server run on real threads) and the main looper's clock move on. */
fun ComposeTestRule.pump(ms: Long = 50) {
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    waitForIdle()
}

/** Waits until [text] is shown (substring match), pumping time, then returns its node. */
fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 10_000, substring: Boolean = true): SemanticsNodeInteraction =
    waitNode(hasText(text, substring = substring), "text '$text'", timeoutMs)

/** Waits until a node matching [matcher] is shown, pumping time, then returns the first one. */
fun ComposeTestRule.waitNode(
    matcher: SemanticsMatcher, what: String, timeoutMs: Long = 10_000, useUnmergedTree: Boolean = true,
): SemanticsNodeInteraction {
    waitFor(timeoutMs, what) { onAllNodes(matcher, useUnmergedTree).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(matcher, useUnmergedTree)[0]
}

/** Waits until [cond] holds, pumping time. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!runCatching(cond).getOrDefault(false)) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; shown: ${shownTexts()}")
        pump()
    }
}

/** The texts and descriptions on screen, for a timeout's message. */
fun ComposeTestRule.shownTexts() = onAllNodes(SemanticsMatcher("any") { true }, true).fetchSemanticsNodes().mapNotNull {
    (it.config.getOrNull(SemanticsProperties.Text) ?: it.config.getOrNull(SemanticsProperties.ContentDescription))?.joinToString()
}

/**
 * Runs the screens' coroutines as a device does, on the main thread: one that resumes on another thread (after
 * IO work) goes back through the main looper. The rule's own dispatcher would go on on that other thread, and
 * state written there now and then escapes a lazy list.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    /** Work on the main thread goes on at once, as the rule's dispatcher does, except an effect that composition starts. */
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper() || applying()
    /** Composition is applying its changes: an effect started now runs later, as on a device, not amid the change. */
    private fun applying() = StackWalker.getInstance().walk { f -> f.anyMatch { it.methodName == "dispatchRememberObservers" } }
    /** On the main thread otherwise only a yield comes here, which goes on at once. */
    private val unconfined = UnconfinedTestDispatcher(scheduler)
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        if (isDispatchNeeded(context)) { main.post(block); Unit } else unconfined.dispatch(context, block)
}

/** The compose rule for the app's activities, its coroutines on the main thread. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(MainThreadTestDispatcher())
