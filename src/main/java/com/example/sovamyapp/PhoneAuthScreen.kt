/*
 * Shows a slide-up sheet for signing in by phone in two steps, and posts a phone number to a
 * backend registration endpoint. PhoneAuthScreen keeps its current step, the typed number, the
 * typed code and the consent flag in remembered Compose state. The first step collects a 10-digit
 * number and consent, then switches to the second step. The second step shows the locally
 * generated four-digit code in a toast and checks the user's entry against it. A match launches
 * submitPhoneAuth with the number's state holder, and the close button launches closePhoneAuth
 * with the step's state holder, so those helpers can read or reset this state. registerUser does
 * its HTTP work on the IO dispatcher.
 */
package com.example.sovamyapp

import android.widget.Toast
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Sends {"phone": phone} as a UTF-8 JSON POST to the backend's /register/user path. It returns
 * true only when the response code is exactly 200. Any other status, or any exception while
 * connecting or writing, prints the stack trace and gives false. withContext(Dispatchers.IO) moves
 * the blocking network calls off the caller's thread, so a UI coroutine can call it directly.
 */
suspend fun registerUser(phone: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val url = URL("${ServerAddresses.backend}/register/user"); val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"; connection.setRequestProperty("Content-Type", "application/json"); connection.doOutput = true
        val jsonInputString = JSONObject().put("phone", phone).toString()
        // use closes the output stream once the body is written, before responseCode waits for the
        // server's reply.
        connection.outputStream.use { os -> os.write(jsonInputString.toByteArray(Charsets.UTF_8)) }
        connection.responseCode == 200
    } catch (e: Exception) { e.printStackTrace(); false }
}

/**
 * isVisible drives only the slide animation and the scrim. The sheet itself is composed even while
 * hidden, so its remembered state lasts between showings.
 */
@Composable
fun PhoneAuthScreen(
    isVisible: Boolean,
    onClose: () -> Unit,
    primaryColor: Color,
    onAuthSuccess: (String) -> Unit
) {
    // The step flag and the number are kept as state objects, not only as delegated vars, because
    // closePhoneAuth and submitPhoneAuth take the holders themselves and can read or change them
    // from a coroutine.
    val isCodeVerificationState = remember { mutableStateOf(false) }
    var isCodeVerification by isCodeVerificationState
    val phoneNumberState = remember { mutableStateOf("") }
    var phoneNumber by phoneNumberState
    var verificationCode by remember { mutableStateOf("") }
    var isAgreementChecked by remember { mutableStateOf(false) }
    // Drawn once from SecureRandom as a string between "1000" and "9999". remember keeps it the
    // same across recompositions, so it changes only when this composable leaves the composition
    // and comes back.
    val generatedCode = remember { (1000..9999).random(SecureRandom().asKotlinRandom()).toString() }

    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    // Animates the sheet between 0.dp (in place) and the hidden offset over 300 ms whenever
    // isVisible flips. Hiding moves the sheet rather than removing it.
    val sheetOffset by animateDpAsState(
        targetValue = if (isVisible) 0.dp else 2000.dp,
        animationSpec = tween(300), label = "sheetOffsetAnimation"
    )

    // LaunchedEffect(Unit) runs once each time this branch enters the composition. If the step
    // flag goes false and then true again, it runs again and shows the code again. focusRequester
    // is attached to whichever field is currently shown, so here it focuses the code field.
    if (isCodeVerification) {
        LaunchedEffect(Unit) {
            delay(300)
            Toast.makeText(context, "Ваш код: $generatedCode", Toast.LENGTH_LONG).show()
            focusRequester.requestFocus()
        }
    }

    // zIndex(12f) draws the whole overlay above siblings in the same parent that have a lower
    // z-index.
    Box(Modifier.fillMaxSize().zIndex(12f)) {
        if (isVisible) {
            // The scrim exists only while the sheet is visible. Its empty clickable takes the
            // taps, so they do not reach the content underneath.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = {}))
        }
        // The offset comes before clip and background, so the rounded white surface moves together
        // with the animated offset.
        Box(
            Modifier.fillMaxWidth().fillMaxHeight(0.9f).offset(y = sheetOffset).align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Color.White)
        ) {
            Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Box(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                    Text("Вход", modifier = Modifier.align(Alignment.Center), style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold))
                    IconButton(
                        onClick = {
                            coroutineScope.launch {
                                // The keyboard controller and focus manager are passed along with
                                // onClose, and so is the step holder, so closing can leave the
                                // code step.
                                closePhoneAuth(keyboardController, focusManager, onClose, isCodeVerificationState)
                            }
                        },
                        modifier = Modifier.align(Alignment.TopEnd)
                    ) { Icon(Icons.Default.Close, contentDescription = null) }
                }
                Text("SOVA", modifier = Modifier.padding(bottom = 32.dp), style = TextStyle(color = primaryColor, fontSize = 32.sp, fontWeight = FontWeight.Bold))

                if (!isCodeVerification) {
                    OutlinedTextField(
                        value = phoneNumber,
                        onValueChange = { newValue -> val filtered = newValue.filter { it.isDigit() }; if (filtered.length <= 10) { phoneNumber = filtered } },
                        modifier = Modifier.fillMaxWidth(0.9f).padding(bottom = 24.dp).focusRequester(focusRequester),
                        textStyle = TextStyle(fontSize = 18.sp, textAlign = TextAlign.Start),
                        visualTransformation = VisualTransformation { text ->
                            // Shows the "+7" prefix in front of the entered digits
                            TransformedText(AnnotatedString("+7" + text.text), PhoneOffsetMapping())
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryColor, unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f))
                    )
                    Row(Modifier.fillMaxWidth(0.9f).padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Checkbox(checked = isAgreementChecked, onCheckedChange = { isAgreementChecked = it }, colors = CheckboxDefaults.colors(checkedColor = primaryColor))
                        Text("Даю согласие на обработку персональных данных", modifier = Modifier.padding(start = 8.dp), style = TextStyle(color = Color.Gray, fontSize = 14.sp))
                    }
                    // Enabled only for exactly 10 digits with consent checked. Pressing it sends
                    // nothing: it only switches the step, which starts the effect above.
                    Button(
                        onClick = { isCodeVerification = true },
                        modifier = Modifier.fillMaxWidth(0.9f).height(56.dp),
                        enabled = phoneNumber.length == 10 && isAgreementChecked,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryColor, disabledContainerColor = Color.Gray.copy(alpha = 0.3f))
                    ) { Text("Получить код") }
                } else {
                    OutlinedTextField(
                        value = verificationCode,
                        onValueChange = { newValue -> if (newValue.length <= 4 && newValue.all { it.isDigit() }) { verificationCode = newValue } },
                        modifier = Modifier.fillMaxWidth(0.9f).padding(bottom = 24.dp).focusRequester(focusRequester),
                        textStyle = TextStyle(fontSize = 18.sp, textAlign = TextAlign.Center, letterSpacing = 8.sp),
                        placeholder = { Text("Введите код") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryColor, unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f))
                    )
                    Button(
                        onClick = {
                            if (verificationCode == generatedCode) {
                                coroutineScope.launch {
                                    // submitPhoneAuth receives the number's state holder, the
                                    // context and both callbacks. A mismatch only shows a toast
                                    // and leaves the typed code in place for editing.
                                    submitPhoneAuth(phoneNumberState, context, onAuthSuccess, onClose)
                                }
                            } else {
                                Toast.makeText(context, "Неверный код подтверждения", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(0.9f).height(56.dp),
                        enabled = verificationCode.length == 4,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryColor, disabledContainerColor = Color.Gray.copy(alpha = 0.3f))
                    ) { Text("Подтвердить") }
                }
            }
        }
    }
}
