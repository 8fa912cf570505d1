/*
 * Wraps a WebSocketManager as a Compose DisposableEffectResult; disposing it disconnects that
 * manager.
 */
package com.example.sovamyapp

import androidx.compose.runtime.DisposableEffectResult

class WebSocketDisposableEffect(private val webSocketManager: WebSocketManager) : DisposableEffectResult {
    override fun dispose() {
        webSocketManager.disconnect()
    }
}
