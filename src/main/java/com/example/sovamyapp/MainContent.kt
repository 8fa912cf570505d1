/*
 * Composes the main screen over the map view and routes each user action either to MainActivity or
 * to the MutableState flags the caller passes in, which decide which panel is visible. A
 * signed-out user who taps the address field or the profile icon gets the phone sign-in sheet
 * instead. Choosing an address sends a new_order message over the activity's WebSocketManager and
 * shows the searching panel at once. A successful sign-in stores the phone, marks the activity
 * authorized and opens a new socket. On entering composition the screen asks the activity once for
 * an active order and, if one comes back, shows the en-route panel.
 */
package com.example.sovamyapp

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

// The main screen: the map with its controls, the address field and the panels above them
@Composable
fun MainContent(
    activity: MainActivity,
    keyboardController: SoftwareKeyboardController?,
    isPhoneAuthVisible: MutableState<Boolean>,
    isProfileVisible: MutableState<Boolean>,
    isSearchingExecutor: MutableState<Boolean>,
    authPrefs: SharedPreferences,
    currentOrderId: MutableState<Int?>,
    activeDriver: MutableState<DriverOffer?>,
    isActiveOrderVisible: MutableState<Boolean>
) {
    val primaryColor = MaterialTheme.colorScheme.primary
    // Only the search sheet's visibility is local. The other panel flags are hoisted and shared
    // with the caller.
    var isSearchVisible by remember { mutableStateOf(false) }
    // Read once per composition. The DisposableEffect and the searching panel use this value,
    // while the callbacks read activity.webSocketManager afresh when they run.
    val webSocketManager = activity.webSocketManager

    // The socket is closed when the screen leaves the composition
    DisposableEffect(webSocketManager) {
        // Keyed on the manager, so a different instance disposes the old effect and starts a new
        // one. With no manager the effect does nothing on dispose.
        if (webSocketManager != null) WebSocketDisposableEffect(webSocketManager) else onDispose {}
    }

    // Keyed on Unit, this runs once each time the screen enters composition, and only for a
    // signed-in user with a stored phone.
    LaunchedEffect(Unit) {
        val phone = activity.userPhone
        if (activity.isUserAuthorized && phone != null) {
            // An active order found by the activity fills in the driver and order id and opens the
            // en-route panel directly, skipping the search.
            activity.checkActiveOrder(phone) { driver, orderId ->
                activeDriver.value = driver
                currentOrderId.value = orderId
                isActiveOrderVisible.value = true
            }
        }
    }

    // The status message goes out only if an order id is known, but the local state is reset
    // either way. activeDriver keeps its value; the en-route panel stays hidden because its
    // visibility flag is now false.
    val cancelOrder: () -> Unit = {
        currentOrderId.value?.let { activity.webSocketManager?.sendOrderStatus(it, "cancelled") }
        currentOrderId.value = null
        isSearchingExecutor.value = false
        isActiveOrderVisible.value = false
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The activity owns the map view, and the factory only hands it over. Children declared
        // later in this Box are drawn above it.
        AndroidView(factory = { activity.mapView }, modifier = Modifier.fillMaxSize())

        // Адрес и профиль
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Куда едем?",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .clickable {
                        // A signed-in user gets the search sheet. A signed-out user gets sign-in,
                        // so no order can start without a phone.
                        if (activity.isUserAuthorized) isSearchVisible = true else isPhoneAuthVisible.value = true
                    }
                    .padding(16.dp),
                color = Color.Gray,
                fontSize = 18.sp
            )
            IconButton(
                onClick = {
                    if (activity.isUserAuthorized) {
                        // A second tap on the icon closes the profile card again.
                        isProfileVisible.value = !isProfileVisible.value
                    } else {
                        isPhoneAuthVisible.value = true
                    }
                },
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
            ) {
                Icon(Icons.Default.Person, contentDescription = "Профиль", tint = primaryColor)
            }
        }

        if (isProfileVisible.value) {
            // The 88 dp top offset, counted below the status bar, starts the card under the top
            // row.
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 88.dp, end = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(16.dp)
            ) {
                Text("Профиль", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(activity.userPhone ?: "", fontSize = 16.sp)
                TextButton(onClick = { isProfileVisible.value = false }) {
                    Text("Закрыть", color = primaryColor)
                }
            }
        }

        // Масштаб и моё местоположение
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FloatingActionButton(onClick = { activity.zoomIn() }, containerColor = Color.White) {
                Text("+", fontSize = 24.sp, color = primaryColor)
            }
            FloatingActionButton(onClick = { activity.zoomOut() }, containerColor = Color.White) {
                Text("−", fontSize = 24.sp, color = primaryColor)
            }
            FloatingActionButton(onClick = { activity.moveToUserLocation() }, containerColor = Color.White) {
                Icon(Icons.Default.LocationOn, contentDescription = "Моё местоположение", tint = primaryColor)
            }
        }

        // On a chosen address the keyboard is hidden, the order is sent as JSON, and the searching
        // panel is shown without waiting for a reply. With no manager the send is skipped by the
        // safe call, but the panel still appears. org.json drops the phone key when userPhone is
        // null.
        SearchBottomSheet(
            isVisible = isSearchVisible,
            onClose = { isSearchVisible = false },
            onAddressSelected = { address ->
                keyboardController?.hide()
                val order = JSONObject()
                    .put("type", "new_order")
                    .put("phone", activity.userPhone)
                    .put("address", address)
                activity.webSocketManager?.sendMessage(order.toString())
                isSearchingExecutor.value = true
            },
            primaryColor = primaryColor
        )

        // On success the sign-in is persisted with apply, which writes asynchronously. The
        // activity is then marked authorized, and a fresh WebSocketManager for that phone
        // connects.
        PhoneAuthScreen(
            isVisible = isPhoneAuthVisible.value,
            onClose = { isPhoneAuthVisible.value = false },
            primaryColor = primaryColor,
            onAuthSuccess = { phone ->
                authPrefs.edit()
                    .putBoolean("is_authorized", true)
                    .putString("user_phone", phone)
                    .apply()
                activity.isUserAuthorized = true
                activity.userPhone = phone
                activity.webSocketManager = WebSocketManager(phone).also { it.connect() }
            }
        )

        SearchingExecutorPanel(
            isVisible = isSearchingExecutor.value,
            primaryColor = primaryColor,
            onCancel = cancelOrder,
            webSocketManager = webSocketManager,
            orderId = currentOrderId.value
        )

        // Copied into a local so the null check smart-casts for the call below.
        val driver = activeDriver.value
        if (isActiveOrderVisible.value && driver != null) {
            DriverEnRoutePanel(
                offer = driver,
                primaryColor = primaryColor,
                onCancel = cancelOrder,
                onBack = { isActiveOrderVisible.value = false }
            )
        }
    }
}
