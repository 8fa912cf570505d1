/*
 * Details of a driver's offer or active order, filled from socket messages, with status defaulting
 * to en_route.
 */
package com.example.sovamyapp

data class DriverOffer(
    val name: String,
    val phone: String,
    val carNumber: String,
    val carModel: String,
    val price: Int,
    val orderId: Int? = null,
    val status: String = "en_route"
)
