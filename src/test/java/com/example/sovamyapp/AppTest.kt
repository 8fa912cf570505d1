/*
 * Base class for the Robolectric tests. Each test gets its own AppServer and points
 * ServerAddresses at it through the system property before anything launches; afterwards the
 * activity, server and property are torn down. Tests start MainActivity through launch, optionally
 * already signed in, then read the map camera or wait on the UI while the main looper is drained.
 */
package com.example.sovamyapp

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.sovamyapp.server.AppServer
import com.yandex.mapkit.map.CameraPosition
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Launches MainActivity from the manifest, with the app pointed at the server stand-in
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Effects run on the main thread as in the app, so a coroutine resumes there after Dispatchers.IO
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    /**
     * Started when the instance is built. JUnit builds one instance per test, so no server is
     * shared between tests.
     */
    val server = AppServer().start()
    private var scenario: ActivityScenario<MainActivity>? = null
    val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    @Before
    fun pointAppAtServer() {
        System.setProperty("sovamyapp.server", server.url)
    }

    @After
    fun stop() {
        // The activity is closed first, then the server stops. Last, the property is cleared so
        // later tests fall back to the default addresses.
        scenario?.close()
        server.stop()
        System.clearProperty("sovamyapp.server")
    }

    // Signed in when a phone is given, as a kept sign-in; an activity launched before is closed
    fun launch(phone: String? = null): ActivityScenario<MainActivity> {
        scenario?.close()
        if (phone != null) {
            // commit writes synchronously, so the keys are in place before the activity starts and
            // reads them.
            prefs.edit().putBoolean("is_authorized", true).putString("user_phone", phone).commit()
        }
        return ActivityScenario.launch(MainActivity::class.java).also {
            scenario = it
            compose.waitForIdle()
        }
    }

    fun camera(): CameraPosition {
        var position: CameraPosition? = null
        // onActivity runs the block on the main thread before returning, so position is set by the
        // time it is read.
        scenario!!.onActivity { position = it.mapView.map.cameraPosition }
        return position!!
    }

    // The main looper runs what the app posts to it (Dispatchers.Main, runOnUiThread) meanwhile
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun waitForText(text: String, count: Int = 1) =
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }
}
