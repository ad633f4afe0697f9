/*
 * Provides the calendar pane's helpers: a suspend loader that writes into caller-owned Compose
 * state holders for the busy flag, day data and error text; wrappers that launch it in a given
 * coroutine scope; day-step and grid-toggle callbacks; and two pill-shaped text buttons. Because
 * state arrives as MutableState objects, composables reading them recompose when the loader
 * writes.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the calendar day, flagging busy while the request runs and keeping the error message on failure.
private suspend fun calendarPaneLoad(
    businessId: String,
    busyState: MutableState<Boolean>,
    monthState: MutableIntState,
    dayState: MutableState<CalendarDay?>,
    errorState: MutableState<String?>,
) {
    busyState.value = true
    try {
        // The request uses whatever int monthState holds at call time. dayState is assigned only
        // on success, so a failed call leaves the previous day shown.
        dayState.value = Api.calendarDay(businessId, monthState.intValue)
        errorState.value = null
    } catch (e: Exception) {
        errorState.value = e.message
    }
    // Reached after both the success and catch paths, so the busy flag always drops once the call
    // returns or throws an Exception.
    busyState.value = false
}

private fun showPreviousDay(onDateChange: (String) -> Unit, date: String) {
    // The shifted date goes back through the callback and is not stored here, so the caller owns
    // the date state.
    onDateChange(shiftIso(date, -1))
}

private fun showNextDay(onDateChange: (String) -> Unit, date: String) {
    onDateChange(shiftIso(date, 1))
}

// Flips the grid view and stores the new choice.
private fun toggleGridView(context: Context, gridState: MutableState<Boolean>) {
    // Negates first and then persists the new value, so the stored preference matches what the UI
    // shows.
    gridState.value = !gridState.value
    BookViewPref.writeGrid(context, gridState.value)
}

private fun reload(
    scope: CoroutineScope,
    businessId: String,
    busyState: MutableState<Boolean>,
    monthState: MutableIntState,
    dayState: MutableState<CalendarDay?>,
    errorState: MutableState<String?>,
) {
    scope.launch { calendarPaneLoad(businessId, busyState, monthState, dayState, errorState) }
}

private fun dismissAndReload(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    businessId: String,
    busyState: MutableState<Boolean>,
    monthState: MutableIntState,
    dayState: MutableState<CalendarDay?>,
    errorState: MutableState<String?>,
) {
    // Dismiss runs before the launch, so the dialog closes without waiting for the load.
    onDismiss()
    scope.launch { calendarPaneLoad(businessId, busyState, monthState, dayState, errorState) }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple stay inside the
    // circle.
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(MFA.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 2.dp),
        color = MFA.brand,
        fontSize = 22.sp,
        fontWeight = FontWeight.Light,
    )
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets the brand fill with white semibold text; an unselected one gets the
    // card fill with ink2 text.
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) MFA.brand else MFA.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else MFA.ink2,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
