/*
 * Dismisses phone authentication by hiding the keyboard, clearing focus and resetting
 * code-verification mode, then calls onClose last.
 */
package com.example.sovamyapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun closePhoneAuth(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager, onClose: () -> Unit, isCodeVerification: MutableState<Boolean>) {
    keyboardController?.hide()
    focusManager.clearFocus()
    // Reset before onClose, so the caller sees the flag already false.
    isCodeVerification.value = false
    onClose()
}
