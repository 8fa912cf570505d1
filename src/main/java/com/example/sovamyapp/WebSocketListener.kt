/*
 * Callbacks for each server message type WebSocketManager decodes; onDriverStatusUpdate has an
 * empty default, so implementers may skip it.
 */
package com.example.sovamyapp

interface WebSocketListener {
    fun onDriverResponse(driverInfo: DriverOffer)
    fun onOrderCreated(orderId: Int)
    fun onDriverStatusUpdate(orderId: Int, driverStatus: String) {}
    fun onActiveOrder(driverInfo: DriverOffer, orderId: Int)
}
