/*
 * Base class for the app's Robolectric tests. It starts the stub server once and gives subclasses
 * helpers to pump the main looper, launch and follow activities, read texts and toasts, sign in
 * and seed plants. waitUntil is the shared way to wait, because background work runs on real
 * threads while the main looper only advances when pumped.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Runs the app under Robolectric against the stubs/ server on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new repository on each access, over the same application context.
     */
    protected val repo get() = LocalDataRepository(app)

    /** Runs main-thread work until [check] holds; IO and OkHttp threads need real time. */
    protected fun waitUntil(check: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep each, so about five seconds of real waiting before
        // the failure.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    /**
     * The check is always true, so this drains the main looper once.
     */
    protected fun idle() = waitUntil { true }

    protected fun launchMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Starts the activity that [from] asked for last, as the system would. */
    protected fun <A : Activity> follow(from: Activity, cls: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity
        // Fails at once if nothing was started or the started activity is not the expected class.
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun login() = UserPrefs.login("13812345678", "token-1")

    /**
     * The defaults mean never cared for (lastCareAt 0) with a three-day interval, so the plant
     * counts as due today.
     */
    protected fun addPlant(name: String, lastCareAt: Long = 0L, interval: Int = 3): Long =
        runBlocking { repo.addPlant(PlantEntity(name = name, lastCareAt = lastCareAt, waterIntervalDays = interval)) }

    /** Texts of the shown TextViews under [view], in layout order. */
    protected fun texts(view: View): List<String> = when {
        // Hidden views and their children add nothing.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun text(root: Activity, id: Int) = root.findViewById<TextView>(id).text.toString()

    companion object {
        // Lazy, so the server starts only once and then publishes its base URL under
        // App.BASE_URL_PROPERTY.
        val server: StubServer by lazy {
            StubServer().start().also { System.setProperty(App.BASE_URL_PROPERTY, it.baseUrl) }
        }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Reading the property forces the lazy start before any test in a subclass runs.
            server
        }
    }
}
