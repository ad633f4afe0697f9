/*
 * Maps one JSON object onto the booking QR record through the from factory.
 */
package com.draledex.app

import org.json.JSONObject

/** Your personal booking QR: name, handle, booking link and the QR image, if any. */
data class MyQr(val name: String, val handle: String, val link: String, val qr: String?) {
    companion object {
        /**
         * optString gives an empty string for absent keys, while qr is read through str instead.
         */
        fun from(o: JSONObject) = MyQr(
            name = o.optString("name"),
            handle = o.optString("handle"),
            link = o.optString("link"),
            qr = str(o, "qr")
        )
    }
}
