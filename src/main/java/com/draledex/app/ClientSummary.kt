/*
 * Models one clients-list row parsed from JSON by from(), with derived properties for its key and
 * one-line summary.
 */
package com.draledex.app

import org.json.JSONObject

/** One row of the clients list. */
data class ClientSummary(
    val name: String, val email: String, val phone: String,
    val visits: Int, val noShows: Int, val spentCents: Int,
    val lastVisit: String, val nextVisit: String, val registered: Boolean,
    /** Lists this person is on. */
    val groups: List<String> = emptyList(),
    /** Whether this client comes from an import. */
    val imported: Boolean = false,
) {
    val spent: String get() = money(spentCents)

    /**
     * Email when present; otherwise name and phone joined by a bar, so clients without email and
     * with equal name and phone get the same key.
     */
    val key: String get() = email.ifEmpty { "$name|$phone" }

    /**
     * Joined with a middle dot; e.g. 3 visits, 0 cents, 1 no-show, no last visit gives "3 visits ·
     * 1 no-show". The visit count always appears.
     */
    val subtitle: String get() = buildList {
        add(if (visits == 1) "1 visit" else "$visits visits")
        if (spentCents > 0) add(spent)
        if (noShows > 0) add("$noShows no-show${if (noShows == 1) "" else "s"}")
        if (lastVisit.isNotEmpty()) add("last $lastVisit")
    }.joinToString(" · ")

    companion object {
        fun from(o: JSONObject) = ClientSummary(
            name = o.optString("name"), email = o.optString("email"),
            phone = o.optString("phone"), visits = o.optInt("visits"),
            noShows = o.optInt("noShows"), spentCents = o.optInt("spentCents"),
            lastVisit = o.optString("lastVisit"), nextVisit = o.optString("nextVisit"),
            registered = o.optBoolean("registered"),
            groups = o.optJSONArray("groups").strings(),
            imported = o.optBoolean("imported"))
    }
}
