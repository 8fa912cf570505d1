/*
 * Resolves the three server base addresses on every read, so setting or clearing the property at
 * run time affects the next request or connection.
 */
package com.example.sovamyapp

// The one place that names the servers. The JVM system property "sovamyapp.server" (for example
// http://127.0.0.1:8080) points all of them at one other server.
object ServerAddresses {
    private fun server(default: String): String = System.getProperty("sovamyapp.server") ?: default

    val backend: String get() = server("https://backend.example")
    val taxiBackend: String get() = server("https://taxi-backend.example")
    val taxiSocket: String get() = server("wss://taxi-backend.example")
}
