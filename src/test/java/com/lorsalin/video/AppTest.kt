/*
 * Base class that every app test extends. It starts the backend once per class, resets its store
 * before each test and waits out the App's start requests; after each test it waits out requests
 * again and tears down live activities. idleUntil is how the tests wait, pumping the main looper
 * while network answers arrive on other threads, and requestsDone counts as quiet only when both
 * OkHttp clients have no running calls. The text helpers flatten visible view trees into strings
 * for assertions.
 */
package com.lorsalin.video

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import coincallback.CoinCallback
import coinerror.ApiError
import coinsdk.CoinApi
import com.lorsalin.video.ui.viewmodel.UserManager
import androidx.test.platform.app.InstrumentationRegistry
import com.lorsalin.video.common.ActivityCollector
import com.lorsalin.video.net.client
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.Backend

/**
 * Base of the app's tests: the backend replacement runs on loopback before the App starts, and
 * every test starts from empty backend state (a new Application, so empty prefs, comes with each test).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = Backend.start()
    }

    @Before
    fun freshBackend() {
        Backend.reset()
        // A login dialog an earlier test left showing would keep UserManager from opening another one.
        UserManager::class.java.getDeclaredField("loginDialog").apply { isAccessible = true }.set(null, null)
        idle()
        // The App's start requests (remote config among them) land before the test sets anything.
        idleUntil("start requests") { requestsDone() }
    }

    /** Destroys the activities a test left open: their observers of the app's singletons would act in later tests. */
    @After
    fun closeActivities() {
        // Answers still on their way would land in the next test.
        idleUntil("requests done") { requestsDone() }
        // Finishing ones too: their count-downs run until they are destroyed.
        val live = ActivityCollector::class.java.getDeclaredField("activities").apply { isAccessible = true }
        // Reversed so the most recent activity is torn down first. Each step is wrapped so that
        // one that throws does not skip the remaining steps or activities.
        for (a in (live.get(ActivityCollector) as List<*>).filterIsInstance<Activity>().reversed()) {
            with(InstrumentationRegistry.getInstrumentation()) {
                runCatching { callActivityOnPause(a) }
                runCatching { callActivityOnStop(a) }
                runCatching { callActivityOnDestroy(a) }
            }
        }
    }

    /** Runs the main looper until [cond] holds (network answers arrive on other threads). */
    fun idleUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // Throws IllegalStateException naming what, once timeoutMs of wall time has passed
            // without cond holding.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            // Sleeps in real time so other threads' callbacks can post before the next idle.
            Thread.sleep(10)
        }
        // A final idle runs whatever the last answer posted, even when cond held at once.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** No request of the app or of the SDK replacements is on its way. */
    fun requestsDone() = listOf(client(), Class.forName("coinsdk.SdkHttp").getDeclaredField("client")
        .apply { isAccessible = true }.get(null) as OkHttpClient).all { it.dispatcher.runningCallsCount() == 0 }

    /** Logs in through the account SDK replacement with a WeChat code, as the login flow does after WeChat answers. */
    fun login(code: String = "wx-code-a"): String {
        // Set by the callback and polled by idleUntil. An error fails the test with the SDK's
        // error code.
        var token: String? = null
        CoinApi.getInstance().loginWithToken(code, false, object : CoinCallback<String> {
            override fun onSuccess(data: String) { token = data }
            override fun onError(message: ApiError) = throw AssertionError("login failed: ${message.code}")
            override fun onMessage(message: String?) {}
        })
        idleUntil("login") { token != null }
        UserManager.requestUserInfo()
        // Login counts as done only when user info has arrived with a non-empty nickname.
        idleUntil("user info") { UserManager.userLiveData.value?.nickname?.isNotEmpty() == true }
        return token!!
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The texts a person sees in [root], in layout order. */
    fun texts(root: View?): List<String> = when {
        // A subtree that is not VISIBLE contributes nothing, and blank texts are dropped. For
        // example, a visible group holding texts a, a blank one and a gone b yields [a].
        root == null || root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the dialog showing now, none when no dialog shows. */
    fun dialogTexts(): List<String> = texts(latestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /**
     * Joins the activity's class name with its visible texts, and appends the dialog's texts only
     * while a dialog is showing; tests use the result in timeout messages and contains checks.
     */
    fun screen(activity: Activity) = "${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}" +
        (if (latestDialog()?.isShowing == true) " | dialog: ${dialogTexts()}" else "")
}
