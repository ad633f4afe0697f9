/*
 * Renders the "When" card as a Compose column whose two fields write each edit straight back into
 * the shared date and time states, followed by status lines read from the loaded form. Because the
 * states are read during composition, each edit recomposes the card at once.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * New-booking screen: the content of the "When" card.
 * `dateState`/`timeState` hold the day and start time being typed;
 * `formState` holds the loaded form, used for the day's opening hours
 * and the free-now line.
 */
class WhenCardContent(
    private val dateState: MutableState<String>,
    private val timeState: MutableState<String>,
    private val formState: MutableState<NewBookingForm?>,
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CardTitle("When")
            // Each edit replaces the whole string unchecked; the number keyboard is only a hint.
            Field(
                "Day (yyyy-mm-dd)",
                dateState.value,
                { dateState.value = it },
                keyboardType = KeyboardType.Number,
            )
            Field(
                "Time (24h)",
                timeState.value,
                { timeState.value = it },
                placeholder = "14:00",
                keyboardType = KeyboardType.Number,
            )
            // Until the form loads and is still null, only the title and the two fields show.
            formState.value?.let { f ->
                if (!f.open || f.from == null || f.to == null)
                    // The day counts as closed when the flag is false or either bound is missing,
                    // so open with a null end time still shows this warning.
                    Text(
                        "You are closed this day. You can still book it.",
                        color = MFA.warn,
                        fontSize = 12.sp,
                    )
                else
                    Text(
                        "Open ${f.from}–${f.to}",
                        color = MFA.ink2,
                        fontSize = 12.sp,
                    )
                // Shown whatever the opening hours say; when anyFree is false the line takes the
                // warning colour.
                f.freeNow?.let { free ->
                    Text(
                        free.line,
                        color = if (free.anyFree) MFA.ink2
                            else MFA.warn,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** The new-booking screen's "When" card: [WhenCardContent] over the screen's states. */
@Composable
fun DateTimeFields(date: MutableState<String>, time: MutableState<String>, form: MutableState<NewBookingForm?>) =
    WhenCardContent(date, time, form).Content()

/**
 * The same card for a caller that holds plain values (the booking's edit screen): the fields write
 * through [onDate] and [onTime], and [timeAltHint] shows under them. That caller loads no form, so
 * no opening hours show; [durationMin] and [onPickSlot] are its own and this card offers no slots.
 */
@Composable
fun DateTimeFields(
    date: String,
    onDate: (String) -> Unit,
    time: String,
    onTime: (String) -> Unit,
    durationMin: Int? = null,
    timeAltHint: String? = null,
    onPickSlot: (Pair<String, String>) -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        WhenCardContent(Through(date, onDate), Through(time, onTime), remember { mutableStateOf(null) }).Content()
        timeAltHint?.let { Text(it, color = MFA.brand, fontSize = 12.sp) }
    }
}

/** A state whose value is the caller's [current] and whose writes go to the caller's [onChange]. */
private class Through(private val current: String, private val onChange: (String) -> Unit) : MutableState<String> {
    override var value: String
        get() = current
        set(v) = onChange(v)
    override fun component1() = current
    override fun component2() = onChange
}
