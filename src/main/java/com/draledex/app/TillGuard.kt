/*
 * Keeps one boolean under the key "open" in private shared preferences; isOpen returns false until
 * set stores a value.
 */
package com.draledex.app

import android.content.Context
import android.content.SharedPreferences

/** The "till is open to receive money" switch, persisted locally. Closed by default. */
object TillGuard {
    private fun prefs(c: Context) = c.getSharedPreferences("mfa_till", Context.MODE_PRIVATE)
    fun isOpen(c: Context): Boolean = prefs(c).getBoolean("open", false)
    /**
     * commit writes synchronously, before set returns.
     */
    fun set(c: Context, open: Boolean) { prefs(c).edit().putBoolean("open", open).commit() }
}
