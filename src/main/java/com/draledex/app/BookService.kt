/*
 * Holds one bookable service parsed from a JSON object: its price, length, selectable options with
 * the current pick and note, add-on extras and an image reference.
 */
package com.draledex.app

import org.json.JSONObject

data class BookService(
    val id: Int,
    val name: String,
    val priceCents: Int,
    val minutes: Int,
    val options: List<ServiceOption> = emptyList(),
    val optionPick: Int? = null,
    val optionNote: String? = null,
    val extras: List<ServiceExtra> = emptyList(),
    val image: String? = null,
) {
    companion object {
        /**
         * Missing id or priceCents read as 0 and missing minutes as 30; the JSON key "addOns"
         * fills extras.
         */
        fun from(o: JSONObject) = BookService(
            o.optInt("id"), o.optString("name"), o.optInt("priceCents"),
            o.optInt("minutes", 30),
            o.optJSONArray("options").toList { ServiceOption.from(it) },
            o.intOrNull("optionPick"),
            o.str("optionNote"),
            o.optJSONArray("addOns").toList { ServiceExtra.from(it) },
            o.str("image"),
        )
    }
}
