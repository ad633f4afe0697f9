/*
 * Reads the deposit configuration from JSON with a fixed default for each absent key, so a partial
 * or empty object still gives a complete DepositSettings. The last three (auto-charge, saved card,
 * notice) are the ones the settings screen edits beside the model's own.
 */
package com.draledex.app

import org.json.JSONObject

// The deposit configuration as the backend returns it. Empty mode falls
// back to "off", empty tier to "risk".
data class DepositSettings(
    val enabled: Boolean,
    val amountCents: Int,
    val requireForBook: Boolean,
    val policy: String,
    val mode: String,
    val tier: String,
    val holdRisky: Boolean,
    val strikeThreshold: Int,
    val autoChargeOnNoShow: Boolean = false,
    val preferSaveWhenDeclined: Boolean = false,
    val noticeText: String = "",
) {
    companion object {
        fun from(o: JSONObject) = DepositSettings(
            enabled = o.optBoolean("enabled"),
            amountCents = o.optInt("amountCents", 1500),
            requireForBook = o.optBoolean("requireForBook"),
            policy = o.optString("policy"),
            mode = o.optString("mode").ifEmpty { "off" },
            tier = o.optString("tier").ifEmpty { "risk" },
            holdRisky = o.optBoolean("holdRisky"),
            strikeThreshold = o.optInt("strikeThreshold", 1),
            autoChargeOnNoShow = o.optBoolean("autoChargeOnNoShow"),
            preferSaveWhenDeclined = o.optBoolean("preferSaveWhenDeclined"),
            noticeText = o.optString("noticeText"),
        )
    }
}
