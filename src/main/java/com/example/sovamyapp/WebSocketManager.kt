/*
 * Keeps one OkHttp WebSocket for a user identified by phone, decodes incoming JSON by its type
 * field into DriverOffer objects or order ids, and passes them to the listener. Outgoing helpers
 * build JSON status messages and all go through sendMessage. connect must run before any send, or
 * sends are only logged as failed; disconnect closes with code 1000 and drops the reference.
 * Listener callbacks run on OkHttp's background thread, not the UI thread.
 */
package com.example.sovamyapp

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

/**
 * The phone becomes part of the connection path, so one manager serves one user.
 */
class WebSocketManager(private val phone: String) {
    private var webSocket: WebSocket? = null
    private val client = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Messages decoded while this is null are discarded.
     */
    var listener: WebSocketListener? = null

    /**
     * Single callback object handed to newWebSocket in connect.
     */
    private val webSocketListener = object : okhttp3.WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d("WebSocket", "Connection opened")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d("WebSocket", "Received message: $text")
            try {
                val json = JSONObject(text)
                // A missing type throws into the catch below; unknown types match no branch and
                // are ignored.
                when (json.getString("type")) {
                    "driver_response" -> {
                        val driverName = json.getString("driver_name")
                        val driverPhone = json.getString("driver_phone")
                        val carNumber = json.getString("car_number")
                        val carModel = json.getString("car_model")
                        val price = json.getInt("price")
                        val orderId = json.getInt("order_id")
                        // Status stays at its en_route default for a fresh offer.
                        val driverInfo = DriverOffer(driverName, driverPhone, carNumber, carModel, price, orderId)
                        listener?.onDriverResponse(driverInfo)
                    }
                    "new_order" -> {
                        // A new_order without order_id is skipped instead of throwing.
                        if (json.has("order_id")) {
                            val orderId = json.getInt("order_id")
                            listener?.onOrderCreated(orderId)
                            Log.d("WebSocket", "Order created with ID: $orderId")
                        }
                    }
                    "driver_status_update" -> {
                        val orderId = json.getInt("order_id")
                        val status = json.getString("status")
                        listener?.onDriverStatusUpdate(orderId, status)
                        Log.d("WebSocket", "Driver status update received: $status for order $orderId")
                    }
                    "active_order" -> {
                        val orderId = json.getInt("order_id")
                        val driverPhone = json.getString("driver_phone")
                        val driverName = json.getString("driver_name")
                        val carModel = json.getString("car_model")
                        val carNumber = json.getString("car_number")
                        val price = json.getInt("price")
                        // Falls back to en_route so a message without status still yields a
                        // DriverOffer.
                        val status = json.optString("status", "en_route") // берём статус, если есть
                        Log.d("WebSocket", "Active order status: $status")
                        val driverInfo = DriverOffer(driverName, driverPhone, carNumber, carModel, price, orderId, status)
                        listener?.onActiveOrder(driverInfo, orderId)
                        Log.d("WebSocket", "Active order received with ID: $orderId")
                    }
                }
            } catch (e: Exception) {
                // Any missing field or wrong type aborts only this message; exceptions thrown by
                // listener callbacks are also caught and logged here.
                Log.e("WebSocket", "Error parsing message", e)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d("WebSocket", "Connection closing: $code / $reason")
            // Answers the server's close frame with normal code 1000 to complete the close
            // handshake.
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // No reconnect is attempted; the field still holds this socket, so later sends return
            // false and are logged as failed.
            Log.e("WebSocket", "Connection failed", t)
        }
    }

    fun connect() {
        // URL is the taxiSocket base plus /ws/user/ and the phone, e.g. .../ws/user/+79991234567.
        val request = Request.Builder()
            .url("${ServerAddresses.taxiSocket}/ws/user/$phone")
            .build()
        // Returns at once; the handshake finishes asynchronously and onOpen fires later.
        webSocket = client.newWebSocket(request, webSocketListener)
    }

    fun disconnect() {
        webSocket?.close(1000, "User disconnected")
        // Clearing the reference sends later calls to sendMessage down its null branch.
        webSocket = null
    }

    /**
     * True only means the text was queued, not delivered; false means the socket is closing,
     * closed or its outgoing buffer is full.
     */
    fun sendMessage(message: String) {
        webSocket?.let { ws ->
            val success = ws.send(message)
            if (success) {
                Log.d("WebSocket", "Message sent successfully: $message")
            } else {
                Log.e("WebSocket", "Failed to send message: $message")
            }
        } ?: Log.e("WebSocket", "Cannot send message: WebSocket is null")
    }

    /**
     * Sends a response_status message with driver phone, order id and status; no reply is awaited.
     */
    fun sendDriverResponseStatus(driverPhone: String, orderId: Int, status: String) {
        val message = JSONObject().apply {
            put("type", "response_status")
            put("driver_phone", driverPhone)
            put("order_id", orderId)
            put("status", status)
        }.toString()
        Log.d("WebSocket", "Sending driver response status: $message")
        sendMessage(message)
    }

    /**
     * Same shape as the driver response but without driver_phone, typed order_status.
     */
    fun sendOrderStatus(orderId: Int, status: String) {
        val message = JSONObject().apply {
            put("type", "order_status")
            put("order_id", orderId)
            put("status", status)
        }.toString()
        Log.d("WebSocket", "Sending order status: $message")
        sendMessage(message)
    }

    @Throws(JSONException::class)
    fun sendDriverLocationStatus(orderId: Int, status: String) {
        val message = JSONObject().apply {
            put("type", "driver_location_status")
            put("order_id", orderId)
            put("status", status)
        }.toString()
        Log.d("WebSocket", "Sending driver location status: $message")
        sendMessage(message)
    }
}
