/*
 * Draws a month calendar grid whose selection, day counts and navigation all pass through ISO
 * "yyyy-MM-dd" strings. MonthGrid parses the selected date, lays the month out against the
 * locale's first day of week, and reports every tap back through onPick as an ISO date. The arrow
 * helpers build the 1st of the neighbouring month, so the caller changes the shown month just by
 * changing selected. Each cell asks count and hasWarning for its own ISO date.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today's local date as YYYY-MM-DD. */
fun isoToday(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

// Month names for the grid header.
private val MONTHS = listOf("January","February","March","April","May","June",
    "July","August","September","October","November","December")

/**
 * Zero-pads each part, so year 2024, month 3, day 7 gives "2024-03-07", the same form the grid
 * compares against selected and today.
 */
private fun monthGridIso(ym: List<Int>, d: Int) =
    "%04d-%02d-%02d".format(ym[0], ym[1], d)

private fun monthGridPrevPick(onPick: (String) -> Unit, ym: List<Int>) {
    // January rolls back into December of the previous year, e.g. 2024-01 picks "2023-12-01".
    val prev = if (ym[1] == 1) ym[0] - 1 else ym[0]
    val mo = if (ym[1] == 1) 12 else ym[1] - 1
    onPick(monthGridIso(listOf(prev, mo), 1))
}

private fun monthGridNextPick(onPick: (String) -> Unit, ym: List<Int>) {
    // December rolls forward into January of the next year, e.g. 2024-12 picks "2025-01-01".
    val next = if (ym[1] == 12) ym[0] + 1 else ym[0]
    val mo = if (ym[1] == 12) 1 else ym[1] + 1
    onPick(monthGridIso(listOf(next, mo), 1))
}

/** Month grid: prev/next month header, weekday header in the locale's week
 *  order, cells numbered with their per-day count, selected day inverted,
 *  today outlined. Tapping a cell picks that day. */
@Composable
fun MonthGrid(
    selected: String,
    onPick: (String) -> Unit,
    count: (String) -> Int,
    hasWarning: (String) -> Boolean = { false },
    /** Day-of-week indices (0=Sun..6=Sat) that get a faint background highlight. */
    highlightedDays: Set<Int> = emptySet()
) {
    // Parts that are not numbers become 0 rather than throwing.
    val ym = selected.split("-").map { it.toIntOrNull() ?: 0 }
    // Without exactly three parts the grid draws nothing.
    if (ym.size != 3) return
    val cal = java.util.Calendar.getInstance()
    // Calendar months are 0-based, hence the minus one; the day is set to the 1st at midnight.
    cal.set(ym[0], ym[1] - 1, 1, 0, 0, 0)
    // Offset of the 1st of the month from the locale's first day of week.
    val firstDow = (cal.get(java.util.Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7
    // Actual length of the shown month, e.g. 29 for February 2024.
    val daysIn = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
    val today = isoToday()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(MFA.radius))
            .background(MFA.card).border(1.dp, MFA.line,
                RoundedCornerShape(MFA.radius)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picks the 1st of the previous month, which moves the grid because the shown month
            // follows selected.
            Text("‹", Modifier.clip(CircleShape).clickable { monthGridPrevPick(onPick, ym) }
                .padding(horizontal = 12.dp), color = MFA.brand, fontSize = 20.sp)
            Text("${MONTHS[ym[1] - 1]} ${ym[0]}", Modifier.weight(1f),
                color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            Text("›", Modifier.clip(CircleShape).clickable { monthGridNextPick(onPick, ym) }
                .padding(horizontal = 12.dp), color = MFA.brand, fontSize = 20.sp)
        }
        // shortWeekdays is indexed by the Calendar day constants 1..7, so index 0 is never used
        // here.
        val wdNames = java.text.DateFormatSymbols.getInstance().shortWeekdays
        Row(verticalAlignment = Alignment.Top) {
            for (i in 0 until 7) {
                // Rotate shortWeekdays so the first column is the locale's
                // first day of week — index 1 is Calendar.SUNDAY.
                val name = wdNames[((cal.firstDayOfWeek - 1) + i) % 7 + 1]
                // Only the first letter of each weekday name is shown.
                Text(name.take(1), Modifier.weight(1f),
                    color = MFA.inkMuted, fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
        }
        // Leading blank cells plus the month's days, e.g. 6 blanks + 31 days = 37 cells.
        val cells = firstDow + daysIn
        // Rounds up to whole weeks: 37 cells gives (37 + 6) / 7 = 6 rows.
        val rows = (cells + 6) / 7
        // d counts cells across all rows; subtracting firstDow turns a cell into a day number, and
        // values outside 1..daysIn become blank spacers.
        var d = 0
        for (r in 0 until rows) Row(horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top) {
            for (c in 0 until 7) {
                d++; val day = d - firstDow
                if (day in 1..daysIn) {
                    val iso = monthGridIso(ym, day)
                    val n = count(iso)
                    val isSel = iso == selected
                    val isToday = iso == today
                    // Turns the cell's column into a 0=Sun..6=Sat index. With a Monday-first
                    // locale, where firstDow is 6, day 1 gives (1 + 6) % 7 = 0, a Sunday.
                    val weekdayIdx = (cal.firstDayOfWeek - 1 + (firstDow + day - 1) % 7) % 7
                    val isHighlighted = highlightedDays.contains(weekdayIdx)
                    // Selection wins over the weekday highlight. The today outline is drawn only
                    // when that day is not selected.
                    Column(
                        Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (isSel) MFA.ink
                                else if (isHighlighted) MFA.bg else MFA.card)
                            .border(if (isToday && !isSel) 1.5.dp else 0.dp,
                                if (isToday && !isSel) MFA.brand else MFA.card,
                                RoundedCornerShape(8.dp))
                            .clickable { onPick(iso) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("$day", color = if (isSel) Color.White else
                            if (isHighlighted) MFA.inkMuted else MFA.ink,
                            fontSize = 13.sp,
                            fontWeight = if (isSel || isToday) FontWeight.SemiBold else FontWeight.Normal)
                        // A count appears only when positive. It stays white on the selected cell
                        // and otherwise takes the warning colour when hasWarning is true.
                        if (n > 0) Text("$n", color = if (isSel) Color.White else
                            if (hasWarning(iso)) MFA.warn else MFA.brand,
                            fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else Spacer(Modifier.weight(1f).height(38.dp))
            }
        }
    }
}
