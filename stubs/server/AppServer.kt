// Stand-in for the app's servers, which can't be had here: backend.example (POST /register/user) and
// taxi-backend.example (GET /active-order/{phone}, WebSocket /ws/user/{phone}). One okhttp3
// MockWebServer on 127.0.0.1 does their work from what the app sends; offer is a driver's
// side. The system property "sovamyapp.server" = url points the app at it.
package com.example.sovamyapp.server

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class AppServer : Dispatcher() {
    class Order(val id: Int, val phone: String, val address: String) {
        @Volatile var status = "searching"
        val offers = ConcurrentHashMap<String, JSONObject>() // by driver phone
        val responses = ConcurrentHashMap<String, String>() // driver phone to "accepted" or "declined"
        @Volatile var driver: JSONObject? = null
    }

    val server = MockWebServer()
    val users: MutableList<String> = CopyOnWriteArrayList()
    val orders = ConcurrentHashMap<Int, Order>()
    val sockets = ConcurrentHashMap<String, WebSocket>() // open user sockets by phone
    private val nextOrderId = AtomicInteger(1)

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): AppServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() {
        sockets.values.forEach { it.close(1000, null) }
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        return when {
            request.method == "POST" && path == "/register/user" -> {
                users += JSONObject(request.body.readUtf8()).getString("phone")
                MockResponse()
            }
            path.startsWith("/ws/user/") -> MockResponse().withWebSocketUpgrade(UserSocket(path.removePrefix("/ws/user/")))
            path.startsWith("/active-order/") -> MockResponse().setBody(activeOrder(path.removePrefix("/active-order/")).toString())
            else -> MockResponse().setResponseCode(404)
        }
    }

    // The user's newest order with an accepted driver that is not cancelled
    private fun activeOrder(phone: String): JSONObject {
        val order = orders.values.filter { it.phone == phone && it.driver != null && it.status != "cancelled" }
            .maxByOrNull { it.id } ?: return JSONObject().put("has_active_order", false)
        val offer = order.driver!!
        val driver = JSONObject()
            .put("name", offer.getString("driver_name"))
            .put("phone", offer.getString("driver_phone"))
            .put("car_number", offer.getString("car_number"))
            .put("car_model", offer.getString("car_model"))
            .put("price", offer.getInt("price"))
        return JSONObject().put("has_active_order", true)
            .put("order", JSONObject().put("id", order.id).put("status", order.status).put("driver", driver))
    }

    // A driver's side: an offer for an order goes to its user's socket
    fun offer(orderId: Int, name: String, phone: String, carNumber: String, carModel: String, price: Int) {
        val order = orders.getValue(orderId)
        val offer = JSONObject().put("type", "driver_response").put("driver_name", name).put("driver_phone", phone)
            .put("car_number", carNumber).put("car_model", carModel).put("price", price).put("order_id", orderId)
        order.offers[phone] = offer
        sockets[order.phone]?.send(offer.toString())
    }

    private inner class UserSocket(private val phone: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[phone] = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val order = orders[message.optInt("order_id")]
            val status = message.optString("status")
            when (message.getString("type")) {
                "new_order" -> {
                    val id = nextOrderId.getAndIncrement()
                    orders[id] = Order(id, message.getString("phone"), message.getString("address"))
                    webSocket.send(JSONObject().put("type", "new_order").put("order_id", id).toString())
                }
                "response_status" -> order?.let {
                    val driverPhone = message.getString("driver_phone")
                    it.responses[driverPhone] = status
                    if (status == "accepted") it.driver = it.offers[driverPhone]
                }
                "order_status", "driver_location_status" -> order?.status = status
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(phone, webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(phone, webSocket)
        }
    }
}
