/*
 * Renders the "When" part of a booking card. The day and time fields write straight into the
 * shared date and time states. The loaded form decides whether the day's opening hours or a
 * closed-day warning is shown. The note about a moved time depends only on the flag fixed at
 * construction, so editing the time does not bring it up or hide it.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card body with the day and time fields, the day's opening hours and a note when the time was moved. */
internal class BookingFieldsContent(
    private val date: MutableState<String>,
    private val time: MutableState<String>,
    private val timeMoved: Boolean,
    private val form: MutableState<NewBookingForm?>,
) {
    // A plain class with a composable invoke: a class can't implement a composable function type.
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Every visible child gets 10 dp of spacing, so the optional texts add a gap only when
        // they are shown.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CardTitle("When")
            // remember keyed on the state object keeps one setter lambda across recompositions
            // instead of a new one each time. Each keystroke replaces the whole value.
            Field(
                "Day (yyyy-mm-dd)",
                date.value,
                remember(date) { { date.value = it } },
                keyboardType = KeyboardType.Number
            )
            // The number keyboard is only an input hint, and the placeholder shows the expected
            // form. The raw text is stored as typed.
            Field(
                "Time (24h)",
                time.value,
                remember(time) { { time.value = it } },
                keyboardType = KeyboardType.Number,
                placeholder = "14:00"
            )
            // The day's opening hours, once the form is loaded.
            form.value?.let { f ->
                if (f.open && f.from != null && f.to != null) Text(
                    "Open ${f.from}–${f.to}", color = MFA.ink2, fontSize = 12.sp
                )
                else Text(
                    "You are closed this day. You can still move it here.",
                    color = MFA.warn,
                    fontSize = 12.sp
                )
            }
            // A moved time gets a note that the client is emailed about it.
            if (timeMoved) Text(
                "They'll be emailed the new time, with the link to pick another.",
                color = MFA.brand,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
