/*
 * Turns the server's dashboard JSON into one immutable snapshot: counters, upcoming bookings,
 * setup flags, payments state, an optional money summary and who is free now. `from` builds it in a single pass,
 * handing each booking to `Booking.from` and copying the money fields into `DashboardMoney`.
 * `setupItems` then derives the checklist from the `needs` flags each time it is read. Lookups use
 * `opt` methods, and absent `stats` or `setup` objects become empty ones, so missing data falls
 * back to defaults.
 */
package com.draledex.app

import org.json.JSONObject

data class Dashboard(
    val todayCount: Int = 0,
    val pendingCount: Int = 0,
    val weekRevenueCents: Int = 0,
    val totalCount: Int = 0,
    val upcoming: List<Booking> = emptyList(),
    val needsServices: Boolean = false,
    val needsHours: Boolean = false,
    val needsPhotos: Boolean = false,
    val needsBio: Boolean = false,
    /** Payments state as sent by the server; null when missing or empty. */
    val payments: String? = null,
    val money: DashboardMoney? = null,
    /** Who is on today and who is free right now; null when the server sends none. */
    val freeNow: FreeNow? = null,
) {
    /** The setup checklist items still missing, in display order. */
    val setupItems: List<String>
        get() = buildList {
            // The order of these checks fixes the display order. For example, needsHours and
            // needsBio alone give ["Set your opening hours", "Write a short bio"].
            if (needsServices) add("Add your services")
            if (needsHours) add("Set your opening hours")
            if (needsPhotos) add("Upload portfolio photos")
            if (needsBio) add("Write a short bio")
        }

    companion object {
        fun from(o: JSONObject): Dashboard {
            // Missing setup flags count as complete, so nothing is flagged
            // unless the server says otherwise.
            val stats = o.optJSONObject("stats") ?: JSONObject()
            val setup = o.optJSONObject("setup") ?: JSONObject()
            // Absent counters become 0 through optInt. `isNull` runs before optString because
            // org.json's optString turns a JSON null into the text "null", so null, missing and ""
            // all end as null. `money` stays null when its object is absent, and intOrNull keeps a
            // missing inPct null rather than 0.
            return Dashboard(
                todayCount = stats.optInt("todayCount"),
                pendingCount = stats.optInt("pendingCount"),
                weekRevenueCents = stats.optInt("weekRevenueCents"),
                totalCount = stats.optInt("totalCount"),
                upcoming = o.optJSONArray("upcoming").toList { Booking.from(it) },
                needsServices = !setup.optBoolean("hasServices", true),
                needsHours = !setup.optBoolean("hasHours", true),
                needsPhotos = !setup.optBoolean("hasPhotos", true),
                needsBio = !setup.optBoolean("hasBio", true),
                payments = if (o.isNull("payments")) null else o.optString("payments").ifEmpty { null },
                money = o.optJSONObject("money")?.let { m ->
                    DashboardMoney(
                        label = m.optString("label"),
                        inCents = m.optInt("inCents"),
                        outCents = m.optInt("outCents"),
                        netCents = m.optInt("netCents"),
                        count = m.optInt("count"),
                        hasExpenses = m.optBoolean("hasExpenses"),
                        inPrevCents = m.optInt("inPrevCents"),
                        inPct = m.intOrNull("inPct"),
                        prevLabel = m.str("prevLabel").orEmpty(),
                        story = m.str("story").orEmpty(),
                    )
                },
                freeNow = o.optJSONObject("freeNow")?.let { FreeNow.from(it) },
            )
        }
    }
}
