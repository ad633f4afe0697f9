/*
 * Shows a form for joining the waitlist for one service and staff member, then sends the choices
 * to PlatFetch.joinWaitlist. Everything the user picks is held in remembered Compose state, so
 * each change recomposes the form. Submitting runs in a coroutine: it builds a WaitlistRequest,
 * passes the returned entries to onJoined, and then swaps the form for a confirmation. A failure
 * leaves the form in place and shows the message in a Banner.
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
    var oneDay by remember { mutableStateOf(true) }
    // Holds values taken from weekdayOrder. It survives switching back to one day, but the request
    // ignores it then.
    var days by remember { mutableStateOf(setOf<Int>()) }
    // Empty set means any time of day.
    var parts by remember { mutableStateOf(setOf<String>()) }
    // Drives untilDate below. A chip shows as selected only when its option equals this value.
    var keepDays by remember { mutableIntStateOf(30) }
    var note by remember { mutableStateOf("") }
    // busy covers the request, error holds the last failure, and a non-null joined switches the
    // screen to the confirmation.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var joined by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition. It is sent as expiresAt even when only one day is picked.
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
            Chip("Just this day", oneDay) { oneDay = true }
            Chip("Other days too", !oneDay) { oneDay = false }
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
                    Chip(weekdayName(value), on) {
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
                    Chip(if (dayCount == 1) "A day" else "$dayCount days", keepDays == dayCount) { keepDays = dayCount }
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
                Chip(label, on) {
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
            loading = busy
        ) {
            scope.launch {
                // Set before the call and reset in finally, so the button leaves its loading state
                // on both success and failure.
                busy = true
                error = null
                try {
                    // Weekdays are sorted ascending and are empty whenever one day is picked. A
                    // blank note becomes null, and no contact details are sent from here.
                    val request = WaitlistRequest(
                        serviceId = service.id,
                        staffId = staffId,
                        date = date,
                        weekdays = if (oneDay) emptyList() else days.toList().sorted(),
                        partsOfDay = parts.toList(),
                        expiresAt = untilDate,
                        clientName = null,
                        clientEmail = null,
                        clientPhone = null,
                        message = note.ifBlank { null },
                        background = false
                    )
                    // If joinWaitlist throws, onJoined is not called and joined stays null, so the
                    // form remains.
                    onJoined(PlatFetch.joinWaitlist(slug, request))
                    joined = "We'll tell you the moment a time opens. " +
                        "We'll text and email you, whichever you left."
                } catch (e: Exception) {
                    // Falls back to a generic message when the exception carries none.
                    error = e.message ?: "Couldn't join the list."
                } finally {
                    busy = false
                }
            }
        }
        // Leaves space below the button at the end of the scroll content.
        Spacer(Modifier.height(20.dp))
    }
}
