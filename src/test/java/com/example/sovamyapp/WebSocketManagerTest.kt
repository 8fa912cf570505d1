/*
 * Feeds scripted messages from a MockWebServer socket into WebSocketManager and checks which
 * listener calls they produce, in order. Each test calls receive once. receive sets up the server,
 * points the manager at it and collects events until the marker order arrives.
 */
package com.example.sovamyapp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketManagerTest {
    private val server = MockWebServer()
    private val manager = WebSocketManager("+79990001122")
    /**
     * The listener fills this from the socket's thread, and receive drains it on the test thread.
     */
    private val events = LinkedBlockingQueue<String>()

    @After
    fun stop() {
        manager.disconnect()
        server.shutdown()
        System.clearProperty("sovamyapp.server")
    }

    // The server sends the messages, then an order 0 that marks their end; gives back what the listener heard
    private fun receive(vararg messages: String): List<String> {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                (messages.toList() + """{"type":"new_order","order_id":0}""").forEach { webSocket.send(it) }
            }

            // Completes the close handshake when the client closes.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        server.start()
        // Set after start because the port is only known then, and before connect so the manager's
        // address picks it up.
        System.setProperty("sovamyapp.server", "http://127.0.0.1:${server.port}")
        manager.listener = object : WebSocketListener {
            override fun onDriverResponse(driverInfo: DriverOffer) { events += "offer $driverInfo" }
            override fun onOrderCreated(orderId: Int) { events += "order $orderId" }
            override fun onDriverStatusUpdate(orderId: Int, driverStatus: String) { events += "status $orderId $driverStatus" }
            override fun onActiveOrder(driverInfo: DriverOffer, orderId: Int) { events += "active $orderId $driverInfo" }
        }
        manager.connect()
        // Each poll waits up to 10 seconds. A timeout yields null, which ends the sequence, and
        // takeWhile leaves the marker out.
        val heard = generateSequence { events.poll(10, TimeUnit.SECONDS) }.takeWhile { it != "order 0" }.toList()
        assertEquals("/ws/user/+79990001122", server.takeRequest().path)
        return heard
    }

    @Test
    fun eachMessageTypeReachesTheListener() {
        val driver = """"driver_name":"Иван","driver_phone":"+79001112233","car_number":"А123БВ","car_model":"Lada","price":250"""
        // Of these six messages, only the new_order without order_id produces no event. Driver
        // fields map to a DriverOffer carrying the message's order_id. An active_order without
        // status keeps the DriverOffer default.
        val heard = receive(
            """{"type":"driver_response",$driver,"order_id":7}""",
            """{"type":"new_order","order_id":7}""",
            """{"type":"new_order"}""",
            """{"type":"driver_status_update","order_id":7,"status":"arrived"}""",
            """{"type":"active_order",$driver,"order_id":7,"status":"in_process"}""",
            """{"type":"active_order",$driver,"order_id":8}"""
        )
        // Arguments follow the message fields: name, phone, plate, model, price, then order id.
        val offer = DriverOffer("Иван", "+79001112233", "А123БВ", "Lada", 250, 7)
        assertEquals(
            listOf(
                "offer $offer",
                "order 7",
                "status 7 arrived",
                "active 7 ${offer.copy(status = "in_process")}",
                "active 8 ${offer.copy(orderId = 8)}"
            ),
            heard
        )
    }

    @Test
    fun unknownOrBrokenMessagesAreIgnored() {
        // Dropped here: an unknown type, text that is not JSON, a message without a type, and a
        // driver_response missing phone, car and price. Only the new_order for order 9 gets
        // through.
        val heard = receive(
            """{"type":"chat","text":"hi"}""",
            "not json",
            """{"order_id":7}""",
            """{"type":"driver_response","driver_name":"Иван","order_id":7}""",
            """{"type":"new_order","order_id":9}"""
        )
        assertEquals(listOf("order 9"), heard)
    }
}
