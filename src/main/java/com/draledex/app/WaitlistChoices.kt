/*
 * The choices of the waitlist form (WaitlistJoinScreen): the days of the week in the order shown,
 * their names, how long to stay on the list and the parts of the day; and the day a number of days
 * from today, which the booking page also uses for the day it shows.
 */
package com.draledex.app

import java.util.Calendar
import java.util.Date

/** Days of the week as the shops' opening hours number them: 1 = Monday ... 7 = Sunday. */
val weekdayOrder = 1..7

/** The short name of a day of [weekdayOrder]. */
fun weekdayName(day: Int): String = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[day - 1]

/** How many days a waitlist entry can be kept (the form starts on 30). */
val keepDayOptions = listOf(1, 7, 14, 30)

/** Parts of the day: the key sent to the shop and the label shown. */
val partOptions = listOf("am" to "Morning", "pm" to "Afternoon", "eve" to "Evening")

/** The date [days] days from today (at this time of day). */
fun dayFromToday(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time
