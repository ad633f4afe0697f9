/*
 * Computes the first day of the month before or after a year/month pair and hands it to a
 * caller-supplied callback. The remaining functions each write one value into a Compose state
 * holder and do nothing else.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Calendar

/*
 * Month-grid date helpers and the small state-setting callbacks used by the
 * calendar pane and the block-time dialog.
 */

// MONTH GRID
// Dates are passed around as plain "YYYY-MM-DD" strings; parts holds the year and the 1-based month.
private fun monthGridIsoDate(parts: List<Int>, day: Int): String =
    "%04d-%02d-%02d".format(parts[0], parts[1], day)

/**
 * The result always names day 01, whatever day the caller was showing.
 */
private fun monthGridShiftMonth(parts: List<Int>, delta: Int): String {
    val cal = Calendar.getInstance()
    // Calendar months are 0-based, hence the -1; pinning the day to 1 means adding months never
    // has to clamp a day such as 31.
    cal.set(parts[0], parts[1] - 1, 1)
    // add rolls the year over: parts [2024, 1] with delta -1 gives December 2023, returned as
    // "2023-12-01".
    cal.add(Calendar.MONTH, delta)
    return "%04d-%02d-01".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
}

/**
 * Only the callback keeps the new month.
 */
private fun monthGridPreviousMonth(onMonthChange: (String) -> Unit, parts: List<Int>) {
    onMonthChange(monthGridShiftMonth(parts, -1))
}

private fun monthGridNextMonth(onMonthChange: (String) -> Unit, parts: List<Int>) {
    onMonthChange(monthGridShiftMonth(parts, 1))
}

/**
 * Writing intValue makes Compose recompose readers of this state; the setters below work the same
 * way.
 */
private fun calendarPaneSetIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun calendarPaneSetDay(state: MutableState<CalendarDay>, day: CalendarDay) {
    state.value = day
}

private fun calendarPaneSetMonth(state: MutableState<CalendarMonth>, month: CalendarMonth) {
    state.value = month
}

private fun calendarPaneSetQuery(state: MutableState<String>, query: String) {
    state.value = query
}

internal fun calendarPaneSetBlock(state: MutableState<CalendarBlock>, block: CalendarBlock) {
    state.value = block
}

private fun blockTimeSetTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun blockTimeSetStart(state: MutableState<String>, value: String) {
    state.value = value
}

private fun blockTimeSetEnd(state: MutableState<String>, value: String) {
    state.value = value
}

private fun blockTimeSetStaffIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun blockTimeSetReason(state: MutableState<String>, value: String) {
    state.value = value
}
