/*
 * Registers the user, suspending until registerUser answers; on success it hands the full number
 * to onAuthSuccess and closes, otherwise it shows a short error toast.
 */
package com.example.sovamyapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun submitPhoneAuth(phoneNumber: MutableState<String>, context: Context, onAuthSuccess: (String) -> Unit, onClose: () -> Unit) {
    // phoneNumber holds digits without the country code, e.g. 9991234567 becomes +79991234567.
    val phone = "+7${phoneNumber.value}"
    val success = registerUser(phone)
    if (success) {
        onAuthSuccess(phone)
        onClose()
    } else {
        Toast.makeText(context, "Ошибка регистрации. Попробуйте позже.", Toast.LENGTH_SHORT).show()
    }
}
