/*
 * Stores the side as its key string in a private preferences file and maps it back by matching the
 * AudienceSide entries.
 */
package com.draledex.app

import android.content.Context

/**
 * Persists the chosen audience side in SharedPreferences, so a returning user
 * lands on the side they picked last.
 */
object SidePref {
    private const val PREFS = "mfa_prefs"
    private const val KEY = "side"

    fun read(context: Context): AudienceSide? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        // A missing or unrecognised stored key yields null, the same as no choice.
        return AudienceSide.entries.firstOrNull { it.key == raw }
    }

    fun write(context: Context, side: AudienceSide?) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Passing null removes the key, and apply() writes in the background.
        if (side == null) p.remove(KEY) else p.putString(KEY, side.key)
        p.apply()
    }
}
