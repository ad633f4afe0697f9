/*
 * Reads the server's answer about a possible cancellation into flags and texts for display.
 */
package com.draledex.app

import org.json.JSONObject

/** What cancelling would mean. */
data class CancelPreview(
    val canCancel: Boolean,
    val reason: String,
    val keepDeposit: Boolean,
    val consequence: String,
    val policy: String
) {
    companion object {
        /**
         * Every field has a default, so an empty object gives a preview where cancelling is not
         * allowed and the deposit is not kept.
         */
        fun from(o: JSONObject) = CancelPreview(
            canCancel = o.optBoolean("canCancel", false),
            reason = o.optString("reason", ""),
            keepDeposit = o.optBoolean("keepDeposit", false),
            consequence = o.optString("consequence", ""),
            policy = o.optString("policy", "")
        )
    }
}
