/*
 * Runs the server-facing flows end to end against AppServer: phone sign-in, the active-order check
 * at start, placing an order, handling driver offers and cancelling. The helpers build on each
 * other. askForCode drives sign-in up to the code, placeOrder needs the user's socket open before
 * it types an address, and offerTwoDrivers has the server push two offers for an order. Assertions
 * read the server's recorded users, sockets and orders, the saved preferences and the latest
 * toast.
 */
package com.example.sovamyapp

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.sovamyapp.server.AppServer
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ServerJobsTest : AppTest() {
    private val phone = "+79990001122"

    // Signed out: types the phone, asks for the code and gives back the one the toast shows
    private fun askForCode(): String {
        compose.onNodeWithContentDescription("Профиль").performClick()
        // Typing ten digits into the field that already holds the +7 prefix must give the full
        // phone, with the prefix only once.
        compose.onNode(hasSetTextAction() and hasText("+7", substring = true)).performTextInput("9990001122")
        compose.onNode(hasSetTextAction() and hasText("+79990001122")).assertExists()
        // The code button stays disabled until the toggleable control is checked, and is enabled
        // right after.
        compose.onNodeWithText("Получить код").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Получить код").assertIsEnabled().performClick()
        compose.onNodeWithText("Введите код").assertExists()
        // Advances looper time by 300 ms before polling for the toast that carries the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Ваш код: ") == true }
        return ShadowToast.getTextOfLatestToast().removePrefix("Ваш код: ")
    }

    private fun placeOrder(address: String = "ул. Пушкинская, 1"): AppServer.Order {
        // Waits until the server holds this phone's socket before ordering.
        waitFor { server.sockets.containsKey(phone) }
        val placed = server.orders.size
        compose.onNodeWithText("Куда едем?").performClick()
        compose.onNodeWithText("Enter address").performTextReplacement(address)
        compose.onNodeWithText("Confirm Address").performClick()
        waitFor { server.orders.size > placed }
        // Orders are fetched by id placed + 1. This holds while the server numbers them 1, 2, 3 in
        // order: with two orders already placed, the next is fetched as 3.
        return server.orders.getValue(placed + 1)
    }

    private fun offerTwoDrivers(order: AppServer.Order) {
        server.offer(order.id, "Иван", "+79001112233", "А123БВ", "Lada Vesta", 250)
        server.offer(order.id, "Пётр", "+79004445566", "К777КК", "Kia Rio", 300)
        // Both offers are on screen once two accept buttons exist.
        waitForText("Принять", count = 2)
    }

    @Test
    fun phoneSignInRegistersKeepsThePhoneAndConnects() {
        launch()
        compose.onNodeWithText("Введите код").performTextInput(askForCode())
        compose.onNodeWithText("Подтвердить").performClick()
        waitFor { server.sockets.containsKey(phone) }
        // The phone is registered exactly once, and both sign-in keys are kept in the preferences.
        assertEquals(listOf(phone), server.users)
        assertTrue(prefs.getBoolean("is_authorized", false))
        assertEquals(phone, prefs.getString("user_phone", null))
    }

    @Test
    fun wrongCodeOrUnreachableServerSignsNobodyIn() {
        launch()
        val code = askForCode()
        compose.onNodeWithText("Введите код").performTextInput("0000")
        compose.onNodeWithText("Подтвердить").performClick()
        // Asserted straight after the click, with no waiting.
        assertEquals("Неверный код подтверждения", ShadowToast.getTextOfLatestToast())

        // Only now is the app pointed at an address where registration fails. The code was issued
        // before this, and the correct code is entered next.
        System.setProperty("sovamyapp.server", "http://127.0.0.1:9")
        compose.onNode(hasSetTextAction() and hasText("0000")).performTextReplacement(code)
        compose.onNodeWithText("Подтвердить").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Ошибка регистрации. Попробуйте позже." }
        assertTrue(server.users.isEmpty())
        assertFalse(prefs.getBoolean("is_authorized", false))
    }

    @Test
    fun signedInStartConnectsAndAsksForTheActiveOrder() {
        launch(phone)
        waitFor { server.sockets.containsKey(phone) }
        // Of the first two requests the server receives, one must be the active-order lookup for
        // this phone; the order between them is not fixed.
        val paths = List(2) { server.server.takeRequest(5, TimeUnit.SECONDS)!!.path }
        assertTrue(paths.toString(), "/active-order/$phone" in paths)
    }

    @Test
    fun addressSearchPlacesAnOrderOnlyForATypedAddress() {
        launch(phone)
        waitFor { server.sockets.containsKey(phone) }
        compose.onNodeWithText("Куда едем?").performClick()
        compose.onNodeWithText("Confirm Address").performClick()
        compose.waitForIdle()
        assertTrue(server.orders.isEmpty())

        compose.onNodeWithText("Enter address").performTextInput("ул. Ленина, 5")
        compose.onNodeWithText("Confirm Address").performClick()
        waitFor { server.orders.isNotEmpty() }
        val order = server.orders.values.single()
        assertEquals(phone, order.phone)
        assertEquals("ул. Ленина, 5", order.address)
        compose.onNodeWithText("Ищем исполнителя").assertIsDisplayed()
    }

    @Test
    fun declinedOfferGoesAndAcceptedDriverIsEnRoute() {
        launch(phone)
        val order = placeOrder()
        compose.onNodeWithText("00:00").assertIsDisplayed()
        // Two seconds of looper time advance the search timer from 00:00 to 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitForText("00:02")
        offerTwoDrivers(order)

        // The server records the decline of the first offer under that driver's phone, and the
        // card goes, leaving one accept button.
        compose.onAllNodesWithText("Отклонить")[0].performClick()
        waitFor { order.responses["+79001112233"] == "declined" }
        waitForText("Принять", count = 1)

        // Accepting the remaining offer moves the order to in_process and brings up the en-route
        // panel for that driver.
        compose.onNodeWithText("Принять").performClick()
        waitFor { order.status == "in_process" }
        assertEquals("accepted", order.responses["+79004445566"])
        compose.onNodeWithText("Водитель в пути").assertIsDisplayed()
        compose.onNodeWithText("Пётр").assertIsDisplayed()
    }

    @Test
    fun cancelDialogEndsTheSearchOnlyOnYes() {
        launch(phone)
        val order = placeOrder()
        server.offer(order.id, "Иван", "+79001112233", "А123БВ", "Lada Vesta", 250)
        waitForText("Иван")
        compose.onNodeWithText("Отменить заказ").performClick()
        // Saying no keeps the search running; only yes ends it.
        compose.onNodeWithText("Нет, продолжить поиск").performClick()
        compose.onNodeWithText("Ищем исполнителя").assertIsDisplayed()

        compose.onNodeWithText("Отменить заказ").performClick()
        compose.onNodeWithText("Да, отменить").performClick()
        waitForText("Ищем исполнителя", count = 0)

        // the next search starts without the old offers and hears its own
        val next = placeOrder()
        server.offer(next.id, "Пётр", "+79004445566", "К777КК", "Kia Rio", 300)
        waitForText("Пётр")
        compose.onNodeWithText("Иван").assertDoesNotExist()
    }

    @Test
    fun activeOrderIsShownAtStartAndCancelTellsTheServer() {
        launch(phone)
        val order = placeOrder()
        offerTwoDrivers(order)
        compose.onAllNodesWithText("Принять")[1].performClick()
        waitFor { order.driver != null }

        // Relaunching with the same phone closes the first activity. The start-up active-order
        // check alone must bring back the en-route panel, and its cancel button sends cancelled to
        // the server.
        launch(phone)
        waitForText("Водитель в пути")
        compose.onNodeWithText("Пётр").assertIsDisplayed()
        compose.onNodeWithText("Отменить поездку").performClick()
        waitFor { order.status == "cancelled" }
    }
}
