/*
 * Shows a form for joining the waitlist for one service and staff member, then sends the choices
 * through joinWaitlistFromScreen. Everything the user picks is held in remembered Compose state, so
 * each change recomposes the form. Submitting runs in a coroutine: it passes the returned entries
 * to onJoined, and then swaps the form for a confirmation. A failure leaves the form in place and
 * shows the message in a Banner.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** The waitlist join form: the slot card, the day and time-of-day prefs, and a note. */
@Composable
fun WaitlistJoinScreen(
    slug: String,
    service: BookService,
    staffId: Int,
    staffName: String?,
    date: String,
    dateLabel: String,
    onJoined: (List<MyWaitlistEntry>) -> Unit,
    onBack: () -> Unit
) {
    // The submit coroutine runs in this composition-bound scope, so it is cancelled if the screen
    // leaves composition mid-request.
    val scope = rememberCoroutineScope()

    // Which days of week work, with a one-day escape. Empty set means any day.
    val oneDayState = remember { mutableStateOf(true) }
    var oneDay by oneDayState
    // Holds values taken from weekdayOrder. It survives switching back to one day, but the request
    // ignores it then.
    val daysState = remember { mutableStateOf(setOf<Int>()) }
    var days by daysState
    // Empty set means any time of day.
    val partsState = remember { mutableStateOf(setOf<String>()) }
    var parts by partsState
    // Drives untilDate below. A chip shows as selected only when its option equals this value.
    var keepDays by remember { mutableIntStateOf(30) }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    // busy covers the request, error holds the last failure, and a non-null joined switches the
    // screen to the confirmation.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val joinedState = remember { mutableStateOf<String?>(null) }
    val joined by joinedState

    // Recomputed on every recomposition. It is sent as the end date only when other days are picked.
    val untilDate = dayFromToday(keepDays)

    ManageScaffold("Tell me when a time opens", onBack) {
        // Returning from the scaffold lambda skips the whole form, so only the confirmation and
        // Done are composed.
        if (joined != null) {
            Text("You're on the list", color = MFA.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text(joined!!, color = MFA.ink2, fontSize = 14.sp)
            PrimaryButton("Done", onClick = onBack)
            return@ManageScaffold
        }
        CardBox {
            SlotCardContent(service, staffName)
        }

        Text("Which days?", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Picking a single day hides the weekday filter and the end date, which are moot then.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The two chips act as a radio pair because both write the single oneDay flag.
            TradeChip("Just this day", oneDay) { oneDay = true }
            TradeChip("Other days too", !oneDay) { oneDay = false }
        }
        if (oneDay) {
            Note("Only $dateLabel.")
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (value in weekdayOrder) {
                    val on = days.contains(value)
                    TradeChip(weekdayName(value), on) {
                        // on is captured when the chip is composed, so a tap flips that value. For
                        // example, tapping the only picked day leaves an empty set, which means
                        // any day.
                        days = if (on) days - value else days + value
                    }
                }
            }
            Text("None picked means any day.", color = MFA.inkMuted, fontSize = 11.sp)

            Text("Keep me on the list until", color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (dayCount in keepDayOptions) {
                    // Labels read "A day" for 1 and, for example, "7 days" for 7.
                    TradeChip(if (dayCount == 1) "A day" else "$dayCount days", keepDays == dayCount) { keepDays = dayCount }
                }
            }
            // Shows the full weekday name, the day number and the full month name in the device
            // locale.
            Text(
                SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(untilDate),
                color = MFA.ink2,
                fontSize = 12.sp
            )
        }

        Text("What time of day?", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each pair is a key and a label. The key goes into parts and the request, and the
            // label is only shown.
            for ((key, label) in partOptions) {
                val on = parts.contains(key)
                TradeChip(label, on) {
                    parts = if (on) parts - key else parts + key
                }
            }
        }
        Text("None picked means any time.", color = MFA.inkMuted, fontSize = 11.sp)

        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Add a note") },
            maxLines = 4,
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = manageFieldColors()
        )

        // Shows the error from the last failed submit. It is cleared when the next submit starts.
        Banner(error)

        PrimaryButton(
            "Put me on the list",
            busy = busy
        ) {
            // The one submit of the waitlist: it sends the picks and fills busy, error and joined.
            scope.launch {
                joinWaitlistFromScreen(slug, service, staffId, date, untilDate, onJoined,
                    busyState, errorState, oneDayState, daysState, partsState, noteState, joinedState)
            }
        }
        // Leaves space below the button at the end of the scroll content.
        Spacer(Modifier.height(20.dp))
    }
}
