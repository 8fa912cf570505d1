/*
 * Shows the accepted driver's details on a white sheet pinned to the bottom of the screen, with a
 * back arrow and a cancel button. The panel keeps no state of its own. Everything it shows comes
 * from the DriverOffer, and both buttons only call the caller's lambdas. MainContent passes the
 * same order-cancelling lambda here and to the search panel.
 */
package com.example.sovamyapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

// The accepted driver on the way to the client
@Composable
fun DriverEnRoutePanel(
    offer: DriverOffer,
    primaryColor: Color,
    onCancel: () -> Unit,
    onBack: () -> Unit
) {
    // The full-size box with zIndex 15 lifts the sheet above siblings declared later in the parent
    // Box. It also gives the column the whole screen to align to the bottom of.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(15f)
    ) {
        // Clip comes before background, so the white fill gets the rounded top corners. The
        // padding after background is inner space, inside the white.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color.White)
                .padding(24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
                Text("Водитель в пути", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(offer.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(offer.phone, color = Color.Gray, fontSize = 14.sp)
            Text("${offer.carModel} • ${offer.carNumber}", fontSize = 16.sp)
            // The price is the offer's value as written by the string template, followed by the
            // rouble sign, with no formatting added here.
            Text("${offer.price} ₽", color = primaryColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The status string is shown exactly as the offer holds it.
            Text("Статус: ${offer.status}", color = Color.Gray, fontSize = 14.sp)

            Spacer(modifier = Modifier.height(24.dp))

            // Cancelling runs on the first tap, with no confirmation step in this panel.
            Button(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Red.copy(alpha = 0.1f),
                    contentColor = Color.Red
                )
            ) {
                Text("Отменить поездку", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
