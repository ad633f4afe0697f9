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
class NewBookingColumnContent(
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
