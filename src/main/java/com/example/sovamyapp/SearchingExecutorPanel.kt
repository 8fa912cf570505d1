/*
 * Shows the bottom sheet used while a ride order waits for a driver: a pulsing marker, animated
 * dots, a mm:ss timer, a cancel button with confirmation, and a column of incoming driver offers.
 * Offers arrive through a listener attached to the optional WebSocketManager and are kept in
 * Compose state, so each arrival recomposes the list. Accepting an offer stores it as the selected
 * driver, sends "accepted" and "in_process" for the order, and swaps the sheet for
 * DriverEnRoutePanel. The order id comes from the prop, from an order-created event, or from an
 * offer, and accept and decline fall back to the offer's own id when none is known.
 */
package com.example.sovamyapp

import android.util.Log
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay

/**
 * isVisible drives both what is drawn and the timer effect, and a change to orderId updates the
 * local order id. onCancel is called from the confirm button and from the en-route panel's back
 * action.
 */
@Composable
fun SearchingExecutorPanel(
    isVisible: Boolean,
    primaryColor: Color,
    onCancel: () -> Unit,
    webSocketManager: WebSocketManager? = null,
    orderId: Int? = null
) {
    // Controls the confirmation AlertDialog, which is drawn outside the visibility branches below.
    var showCancelDialog by remember { mutableStateOf(false) }
    var seconds by remember { mutableStateOf(0) }
    // Grows by one entry per driver response with no duplicate check; shrinks only on decline or
    // when the panel is hidden.
    var activeOffers by remember { mutableStateOf<List<DriverOffer>>(emptyList()) }
    // A non-null value switches the visible content from the search sheet to DriverEnRoutePanel.
    var selectedDriver by remember { mutableStateOf<DriverOffer?>(null) }
    // remember ignores later prop changes, so it is seeded once from orderId and then updated by
    // the effect below, by socket events, or by the hide reset.
    var localOrderId by remember { mutableStateOf<Int?>(orderId) }

    // Re-runs whenever the orderId prop changes; a null prop leaves whatever id was already
    // learned from socket events.
    LaunchedEffect(orderId) {
        Log.d("SearchingExecutor", "Current order ID from props: $orderId")
        if (orderId != null) {
            localOrderId = orderId
        }
    }

    // Both animations share this transition and the same 1000 ms tween in reverse mode, so they
    // stay in step with a full cycle of 2 seconds.
    val infiniteTransition = rememberInfiniteTransition(label = "dotsAnimation")
    val dotsAlpha by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dotsOpacity"
    )

    // Applied as a layer scale on the 80 dp circle, so it visually ranges from 64 dp to 96 dp.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAnimation"
    )

    // Keyed on the manager: if a different instance is passed, the old one's listener is cleared
    // in onDispose before the new one is set.
    DisposableEffect(webSocketManager) {
        // Its methods read and write the delegated state variables, so they always see the current
        // values, not those from when the effect started.
        val listener = object : WebSocketListener {
            override fun onDriverResponse(driverInfo: DriverOffer) {
                // Only fills a missing id; an id already known from the prop or onOrderCreated is
                // not overwritten by an offer.
                if (localOrderId == null && driverInfo.orderId != null) {
                    localOrderId = driverInfo.orderId
                    Log.d("SearchingExecutor", "Setting order ID from driver response: ${driverInfo.orderId}")
                }
                activeOffers = activeOffers + driverInfo
            }
            
            // Unlike onDriverResponse, this overwrites any existing local id unconditionally.
            override fun onOrderCreated(orderId: Int) {
                localOrderId = orderId
                Log.d("SearchingExecutor", "Order created with ID: $orderId")
            }
            // Only logs; it changes no state here.
            override fun onActiveOrder(driverInfo: DriverOffer, orderId: Int) {
                Log.d("SearchingExecutor", "Active order received: $orderId with driver ${driverInfo.name}")
            }
            
             // The log fires only when the event is for the tracked order, a driver has been
             // accepted, and the status is one of the two listed strings.
             override fun onDriverStatusUpdate(orderId: Int, driverStatus: String) {
                 // Водитель выбран и прибыл на место: пока только логируем
                 if (localOrderId == orderId && selectedDriver != null && 
                     (driverStatus == "in_location" || driverStatus == "arrived")) {
                     Log.d("SearchingExecutor", "Driver status updated to: $driverStatus")
                 }
            }
        }
        
        // Assigned only when a manager is present; with null the panel still renders but never
        // receives offers.
        webSocketManager?.listener = listener
        
        onDispose {
            webSocketManager?.listener = null
        }
    }

    // Re-keyed on isVisible: every change cancels the loop and resets the timer to 0. When hidden,
    // the loop body never runs and the ended search's offers, driver and order id are dropped.
    LaunchedEffect(isVisible) {
        seconds = 0
        // The local id falls back to the current prop value, which may be null.
        if (!isVisible) { activeOffers = emptyList(); selectedDriver = null; localOrderId = orderId }
        // isVisible is the value captured for this effect run, so the loop stops only when the
        // effect is cancelled by a new key or by leaving composition.
        while (isVisible) {
            delay(1000)
            seconds++
        }
    }

    // Exactly one of the two branches renders while visible; when hidden neither does, though the
    // dialog below still can.
    if (isVisible && selectedDriver == null) {
        // zIndex 15 makes this box draw above lower-z siblings in the parent layout.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(15f),
            contentAlignment = Alignment.TopStart
        ) {
            // Нижняя панель с индикатором поиска
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.45f)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(Color.White)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // RoundedCornerShape(50) means 50 percent corners, which makes the background a
                // circle; the inner box's 25 percent gives a rounded square.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .graphicsLayer {
                            // Reading the animated value inside graphicsLayer defers it to the
                            // layer phase, so the pulse does not recompose this function every
                            // frame.
                            scaleX = scale
                            scaleY = scale
                        }
                        .background(
                            color = primaryColor.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(50)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .background(
                                color = primaryColor,
                                shape = RoundedCornerShape(25)
                            )
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Ищем исполнителя",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Only the dots fade, between fully transparent and opaque, while the heading
                    // text stays static.
                    Text(
                        text = "...",
                        modifier = Modifier.graphicsLayer {
                            alpha = dotsAlpha
                        },
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Minutes and seconds come from integer division and remainder, so seconds = 125
                // shows "02:05"; past 99 minutes the minute field widens to three digits.
                Text(
                    text = String.format("%02d:%02d", seconds / 60, seconds % 60),
                    color = Color.Gray,
                    fontSize = 16.sp
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Opens the confirmation dialog rather than cancelling directly.
                Button(
                    onClick = { showCancelDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red.copy(alpha = 0.1f),
                        contentColor = Color.Red
                    )
                ) {
                    Text("Отменить заказ", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }

                // Takes up whatever height of the 45 percent sheet is left below the button.
                Spacer(modifier = Modifier.weight(1f))
            }

            // Список предложений от водителей
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each card's callbacks capture their own driver value, so accept or decline acts
                // on that offer even if the list changes before the tap.
                activeOffers.forEachIndexed { index, driver ->
                    DriverOfferCard(
                        offer = driver,
                        index = index,
                        onAccept = {
                            selectedDriver = driver
                            val orderIdToUse = localOrderId ?: driver.orderId
                            if (orderIdToUse != null) {
                                // The order id resolves to the local id first, then the offer's
                                // id; setting selectedDriver beforehand means the en-route panel
                                // appears even when no id is found and nothing is sent.
                                Log.d("SearchingExecutor", "Accepting driver: ${driver.phone} for order $orderIdToUse")
                                webSocketManager?.sendDriverResponseStatus(driver.phone, orderIdToUse, "accepted")
                                // Отправляем статус заказа "in_process"
                                webSocketManager?.sendOrderStatus(orderIdToUse, "in_process")
                            } else {
                                Log.e("SearchingExecutor", "Cannot accept driver: no order ID available")
                            }
                        },
                        onDecline = {
                            val orderIdToUse = localOrderId ?: driver.orderId
                            if (orderIdToUse != null) {
                                Log.d("SearchingExecutor", "Declining driver: ${driver.phone} for order $orderIdToUse")
                                // The elvis branch logs when this call yields null, for example
                                // when no manager was passed.
                                webSocketManager?.sendDriverResponseStatus(driver.phone, orderIdToUse, "declined")
                                    ?: Log.e("SearchingExecutor", "Cannot decline driver: no order ID available")
                            } else {
                                Log.e("SearchingExecutor", "Cannot decline driver: no order ID available")
                            }
                            // Удаляем водителя из списка
                            activeOffers = activeOffers.filter { it != driver }
                        },
                        primaryColor = primaryColor
                    )
                }
            }
        }
    } else if (isVisible && selectedDriver != null) {
        // Водитель едет к клиенту
        DriverEnRoutePanel(
            offer = selectedDriver!!,
            primaryColor = primaryColor,
            onCancel = onCancel,
            onBack = {
                selectedDriver = null
                onCancel()
            }
        )
    }

    // Confirming closes the dialog before calling onCancel; dismissing or the negative button only
    // closes it, and the search keeps running.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text("Отменить поиск?") },
            text = { Text("Вы уверены, что хотите отменить заказ?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCancelDialog = false
                        onCancel()
                    }
                ) {
                    Text("Да, отменить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showCancelDialog = false }
                ) {
                    Text("Нет, продолжить поиск")
                }
            }
        )
    }
}
