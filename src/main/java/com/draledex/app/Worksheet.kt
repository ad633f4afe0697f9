/*
 * The signed-in team member's work sheet: the calendar day that their work is planned on, read
 * again after their blocked time changes.
 */
package com.draledex.app

/** A member's sheet for today: their own day for staff, the whole shop's for owner and reception. */
object Worksheet {
    /** Reads the sheet of [userId] (with [role]) again; fails as the calendar call does. */
    suspend fun refresh(userId: Int?, role: String?): CalendarDay =
        Api.calendarDay(isoToday(), if (role == "staff") userId ?: 0 else 0)
}
