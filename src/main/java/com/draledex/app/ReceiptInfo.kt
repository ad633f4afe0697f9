/*
 * Builds a receipt record from a JSON object; a missing ref, url or email becomes an empty string
 * and a missing totalCents becomes zero.
 */
package com.draledex.app

import org.json.JSONObject

data class ReceiptInfo(
    val ref: String,
    val url: String,
    val email: String,
    val sentAt: String?,
    val totalCents: Int,
    val message: String?,
) {
    companion object {
        fun from(o: JSONObject) = ReceiptInfo(
            o.optString("ref"), o.optString("url"), o.optString("email"),
            o.str("sentAt"), o.optInt("totalCents"), o.str("message"),
        )
    }
}
