/*
 * Renders the deposit call-to-action for one booking: a heading, a sentence naming the artist and
 * the deposit amount, a pay button, an optional error line and a footnote. Tapping the button
 * launches startDepositPayment in the caller's coroutine scope and passes it the booking, the
 * context and the two shared states. Because opening and payError are MutableState values read
 * during composition, any write to them by that call or by the caller recomposes this panel, which
 * switches the button content and shows or hides the error line.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Deposit panel: explains the deposit that is due and offers a button that
 * opens the card form to pay it. Any payment error is shown below the button.
 */
@Composable
internal fun DepositPaySection(
    b: Booking,
    scope: CoroutineScope,
    ctx: Context,
    opening: MutableState<Boolean>,
    payError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Deposit due",
            color = MFA.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // When artistName is null, the sentence starts with "They" so it still reads as a complete
        // sentence.
        Text(
            "${b.artistName ?: "They"} hold the slot once the " +
                "${money(b.depositCents)} deposit is paid. " +
                "It comes off what you pay on the day.",
            color = MFA.ink2,
            fontSize = 13.sp,
        )
        Button(
            onClick = { scope.launch { startDepositPayment(b, ctx, opening, payError) } },
            enabled = !opening.value,
            modifier = Modifier.fillMaxWidth(),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = MFA.brand),
        ) {
            // The same flag drives the label: a spinner and progress text while true, otherwise
            // the amount to pay.
            if (opening.value) {
                CircularProgressIndicator(
                    color = Color.White,
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Opening secure payment…")
            } else {
                Text("Pay deposit · ${money(b.depositCents)}")
            }
        }
        // Null means no error and draws nothing; any non-null string, even an empty one, gets its
        // own row.
        payError.value?.let {
            Text(
                it,
                color = MFA.danger,
                fontSize = 12.sp,
            )
        }
        Text(
            "Opens their secure card form. We never see your card details.",
            color = MFA.inkMuted,
            fontSize = 11.sp,
        )
    }
}
