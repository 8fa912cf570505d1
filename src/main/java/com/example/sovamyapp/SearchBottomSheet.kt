/*
 * Renders a full-screen address-entry overlay whose visibility is driven only by the caller's
 * isVisible flag. When hidden, the composable stays in composition, pushed 2000 dp down and placed
 * behind its siblings with a negative z-index. When shown, the sheet slides up over 300 ms, and
 * the text field is focused after that same delay. The typed address is local state. It leaves
 * only through onAddressSelected, which either the keyboard Done action or the confirm button can
 * call, each followed by onClose. Nothing here changes isVisible, so the sheet hides only once the
 * caller passes false.
 */
package com.example.sovamyapp

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Search bottom sheet overlay that slides up from the bottom
@Composable
fun SearchBottomSheet(
    isVisible: Boolean,
    onClose: () -> Unit,
    onAddressSelected: (String) -> Unit,
    primaryColor: Color
) {
    // This scope is used only by the close button, which runs its hide, clear and close steps in a
    // launched coroutine rather than directly in the click handler.
    val coroutineScope = rememberCoroutineScope()
    // The same remembered instance is attached to the text field through the focusRequester
    // modifier and used by the LaunchedEffect below. The field is composed even while hidden, so
    // the requester is always attached when focus is requested.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // This controller can be null, so every use goes through a safe call, and the keyboard-hide
    // step is skipped when it is absent.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Track address and focus state
    var addressText by remember { mutableStateOf("") }
    // This flag is updated only by onFocusChanged on the text field and decides the colour of the
    // extra 2 dp border drawn around it.
    var isFocused by remember { mutableStateOf(false) }

    // Animate sheet vertical offset for slide-up effect
    val sheetOffset by animateDpAsState(
        targetValue = if (isVisible) 0.dp else 2000.dp, // 0.dp when visible, 2000.dp when hidden
        animationSpec = tween(
            durationMillis = 300
        ),
        label = "sheetOffsetAnimation"
    )

    // Request focus on text field when sheet becomes visible
    LaunchedEffect(isVisible) {
        if (isVisible) {
            // The 300 ms wait matches the tween duration, so focus is requested once the slide-up
            // should be finished. If isVisible turns false during the wait, the effect's key
            // changes and this coroutine is cancelled before requestFocus runs.
            delay(300)
            focusRequester.requestFocus()
        }
    }

    // Main container that controls overlay visibility
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(if (isVisible) 10f else -1f) // High z-index when visible, low when hidden
    ) {
        // Backdrop behind the sheet
        if (isVisible) {
            // The backdrop is composed only while visible. Its click calls onClose directly,
            // without hiding the keyboard or clearing focus as the other close paths do.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White) // Fully opaque white background
                    .clickable { onClose() } // Close when background is clicked
            )
        }

        // Animated bottom sheet with fully opaque white background
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .offset(y = sheetOffset)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color.White) // Explicitly set to fully opaque white
        ) {
            // Sheet content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Header with close button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                ) {
                    // Unlike Done and confirm, this button closes the sheet whatever the text
                    // holds, including blank text, and never calls onAddressSelected.
                    IconButton(
                        onClick = {
                            coroutineScope.launch {
                                // The keyboard is hidden and focus cleared before onClose, so the
                                // field no longer holds focus when the caller starts hiding the
                                // sheet.
                                keyboardController?.hide()
                                focusManager.clearFocus()
                                onClose()
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close search",
                            tint = Color.Gray
                        )
                    }
                }

                // Address input field
                OutlinedTextField(
                    value = addressText,
                    onValueChange = { addressText = it },
                    modifier = Modifier
                        .fillMaxWidth(0.95f)
                        .padding(bottom = 16.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged { focusState ->
                            isFocused = focusState.isFocused
                        }
                        .border(
                            width = 2.dp,
                            color = if (isFocused) primaryColor else Color.Gray.copy(alpha = 0.5f),
                            shape = RoundedCornerShape(8.dp)
                        ),
                    label = { Text("Enter address") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (addressText.isNotBlank()) {
                                // Blank input, such as "" or "   ", fails the isNotBlank check, so
                                // Done does nothing and the keyboard stays open. Any other text is
                                // passed exactly as typed; for example, " Main St " keeps its
                                // spaces.
                                keyboardController?.hide()
                                focusManager.clearFocus()
                                // The address is reported before onClose, so the caller receives
                                // the selection while the sheet is still marked visible. The text
                                // is not cleared and reappears if the sheet is shown again while
                                // this composable stays composed.
                                onAddressSelected(addressText)
                                onClose()
                            }
                        }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primaryColor,
                        unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f)
                    )
                )

                // Confirm button
                Button(
                    onClick = {
                        if (addressText.isNotBlank()) {
                            // This block repeats the Done action step for step, so a change to one
                            // path should be made to the other to keep keyboard and button
                            // submission in line.
                            keyboardController?.hide()
                            focusManager.clearFocus()
                            onAddressSelected(addressText)
                            onClose()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth(0.95f)
                        .height(56.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                ) {
                    // The button stays enabled even when the text is blank. A tap then does
                    // nothing, because of the isNotBlank check above.
                    Text("Confirm Address", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
