/*
 * Prints a text picture of the start screen: the AppServer address, every visible text or control
 * found by walking the semantics tree from each root, and the map camera's target and zoom.
 */
package com.example.sovamyapp

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test

// The README's start, not a test: Robolectric, the host here, launches MainActivity from the manifest
// with the app pointed at the server stand-in on loopback, and this prints what the screen shows.
class StartApp : AppTest() {
    @Test
    fun start() {
        launch()
        println("Sovamyapp, server stand-in at ${server.url}")
        // Each root's own height serves as the screen height for the visibility cut.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printShown(it, it.size.height) }
        val camera = camera()
        println("Map camera: ${camera.target.latitude}, ${camera.target.longitude} at zoom ${camera.zoom}")
    }

    // Texts and controls that lie on the screen; sheets that wait below it are left out
    private fun printShown(node: SemanticsNode, screenHeight: Int) {
        // A node's words are its texts, its editable text and its content descriptions; empty ones
        // are dropped below.
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val role = node.config.getOrNull(SemanticsProperties.Role)?.let { "[$it] " } ?: ""
        val shown = texts.filter { it.isNotEmpty() }
        // Nodes that start below the root's height are not printed, but their children are still
        // visited.
        if (shown.isNotEmpty() && node.positionInRoot.y < screenHeight) println("  $role${shown.joinToString(" ")}")
        node.children.forEach { printShown(it, screenHeight) }
    }
}
