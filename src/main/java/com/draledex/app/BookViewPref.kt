/*
 * Persists two booking-screen display choices in the private "mfa_prefs" store: day versus list
 * view, and whether the grid is open. Writers use apply, which saves asynchronously.
 */
package com.draledex.app

import android.content.Context

object BookViewPref {
    private const val PREFS = "mfa_prefs"
    private const val KEY = "bookview"

    /**
     * Only the stored text "list" gives false; an absent or other value gives day view.
     */
    fun day(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "day") != "list"

    fun write(context: Context, day: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, if (day) "day" else "list").apply()
    }

    /**
     * Defaults to open when never written.
     */
    fun grid(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("bookgrid", true)

    fun writeGrid(context: Context, open: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("bookgrid", open).apply()
    }
}
