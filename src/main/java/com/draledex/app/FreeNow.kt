/*
 * Parses the shop's current availability from JSON and reduces it to one line of text, checking
 * whether the shop is closed, then whether it has no staff, then who is free.
 */
package com.draledex.app

import org.json.JSONObject

data class FreeNow(
    val open: Boolean,     // is the shop open at all right now
    val anyFree: Boolean,
    val nextFree: String?, // earliest slot anyone frees up, when nobody's free
    val people: List<FreePerson>,
) {
    /** Who is free right now, as one line of text. */
    val line: String get() = when {
        !open -> "The shop is closed at the moment."
        // This is checked after open, so a closed shop with no people still reads as closed.
        people.isEmpty() -> "Nobody is set up to take bookings yet."
        else -> {
            val free = people.filter { it.free }
            if (free.isEmpty()) {
                if (nextFree != null) "Nobody free until $nextFree." else "Nobody free for the rest of the day."
            } else {
                // An empty or null until drops the suffix, giving for example "Ann until 14:30,
                // Bob".
                free.joinToString(", ") { if (!it.until.isNullOrEmpty()) "${it.name} until ${it.until}" else it.name }
            }
        }
    }

    companion object {
        /**
         * Missing booleans default to false, so an absent open field reads as a closed shop.
         */
        fun from(o: JSONObject) = FreeNow(
            open = o.optBoolean("open", false),
            anyFree = o.optBoolean("anyFree", false),
            nextFree = o.str("nextFree"),
            people = o.optJSONArray("people").toList { FreePerson.from(it) }
        )
    }
}
