/*
 * Checks the main screen without any server traffic. It covers the starting camera, the zoom and
 * location buttons, and how the profile icon and address field react when signed in or out.
 */
package com.example.sovamyapp

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.user_location.UserLocationLayer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    /**
     * Expected start: zoom 12, with no azimuth or tilt.
     */
    private val izhevsk = CameraPosition(Point(56.8519, 53.2324), 12.0f, 0.0f, 0.0f)

    @Test
    fun startShowsMainScreenOnIzhevsk() {
        launch()
        compose.onNodeWithText("Куда едем?").assertIsDisplayed()
        assertEquals(izhevsk, camera())
    }

    @Test
    fun zoomButtonsMoveOneStep() {
        launch()
        // Each tap moves one whole step: 12 plus one is 13, then two taps down give 11.
        compose.onNodeWithText("+").performClick()
        assertEquals(13.0f, camera().zoom)
        compose.onNodeWithText("−").performClick()
        compose.onNodeWithText("−").performClick()
        assertEquals(11.0f, camera().zoom)
    }

    @Test
    fun myLocationMovesToAValidFedLocation() {
        // Granted before launch, so the permission already holds when the activity starts.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var layer: UserLocationLayer? = null
        launch().onActivity { layer = it.mapView.mapWindow.userLocationLayer }

        // A point at zero latitude and longitude counts as no fix, so the button leaves the camera
        // at the start position.
        layer!!.feedLocation(Point(0.0, 0.0))
        compose.onNodeWithContentDescription("Моё местоположение").performClick()
        assertEquals(izhevsk, camera())

        // the timed retry, then the button, move the camera there
        layer!!.feedLocation(Point(55.75, 37.62))
        // Ten seconds of looper time let the activity's delayed retry run and move the camera to
        // the fed point at zoom 15 without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val there = CameraPosition(Point(55.75, 37.62), 15.0f, 0.0f, 0.0f)
        assertEquals(there, camera())
        // Zooming out and tapping again returns to the same position, zoom 15 included.
        compose.onNodeWithText("−").performClick()
        compose.onNodeWithContentDescription("Моё местоположение").performClick()
        assertEquals(there, camera())
    }

    @Test
    fun profileOpensSignInWhenSignedOut() {
        launch()
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.onNodeWithText("Получить код").assertIsDisplayed()
    }

    @Test
    fun addressFieldOpensSignInWhenSignedOut() {
        launch()
        compose.onNodeWithText("Куда едем?").performClick()
        compose.onNodeWithText("Получить код").assertIsDisplayed()
    }

    @Test
    fun profileShowsThePhoneWhenSignedIn() {
        // A phone given to launch is stored as a kept sign-in, so the profile card opens instead
        // of sign-in.
        launch("+79990001122")
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.onNodeWithText("+79990001122").assertIsDisplayed()
    }
}
