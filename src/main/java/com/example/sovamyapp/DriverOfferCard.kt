/*
 * Renders one offer as a rounded white card with the driver, car and price, and two equal buttons
 * that only forward to the caller's accept and decline lambdas. The card holds no state. Whether
 * it disappears after a choice depends entirely on the list the caller rebuilds.
 */
package com.example.sovamyapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One driver's offer in the list above the search panel
@Composable
fun DriverOfferCard(
    offer: DriverOffer,
    index: Int,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    primaryColor: Color
) {
    // The first padding is the outer margin between cards, applied before clipping. The second,
    // after the white background, is the card's inner space.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(16.dp)
    ) {
        // The label is one-based: index 0 shows as offer 1, index 1 as offer 2.
        Text("Предложение ${index + 1}", color = Color.Gray, fontSize = 12.sp)
        Text(offer.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("${offer.carModel} • ${offer.carNumber}", color = Color.Gray, fontSize = 14.sp)
        Text("${offer.price} ₽", color = primaryColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        Spacer(modifier = Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons take weight 1, so they split the row width equally after the 8 dp gap
            // between them.
            Button(
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
            ) {
                Text("Принять")
            }
            // Decline uses a red fill at 10 % alpha with red text, the same styling as the
            // trip-cancel button in the en-route panel.
            Button(
                onClick = onDecline,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Red.copy(alpha = 0.1f),
                    contentColor = Color.Red
                )
            ) {
                Text("Отклонить")
            }
        }
    }
}
