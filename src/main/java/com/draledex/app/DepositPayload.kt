/*
 * Builds a DepositPayload from the backend's deposit response. The nested settings object goes to
 * DepositSettings.from, and the optional lost object is flattened into two counters that are zero
 * when it is absent.
 */
package com.draledex.app

import org.json.JSONObject

// Deposit settings plus the rolled-up totals returned alongside them.
data class DepositPayload(
    val settings: DepositSettings,
    val allowed: Boolean,
    val canCharge: Boolean,
    val lostCount: Int,
    val lostCents: Int,
    val heldNow: Int
) {
    companion object {
        fun from(o: JSONObject): DepositPayload {
            val lost = o.optJSONObject("lost")
            return DepositPayload(
                settings = DepositSettings.from(o.optJSONObject("settings") ?: JSONObject()),
                allowed = o.optBoolean("allowed", true),
                canCharge = o.optBoolean("canCharge"),
                lostCount = lost?.optInt("count") ?: 0,
                lostCents = lost?.optInt("cents") ?: 0,
                heldNow = o.optInt("heldNow")
            )
        }
    }
}
