/*
 * Builds a ServiceTemplateGroup and its ServiceTemplate entries from one JSON object, mapping each
 * element of the items array in order.
 */
package com.draledex.app

import org.json.JSONObject

data class ServiceTemplateGroup(
    val slug: String,
    val name: String,
    val mine: Boolean,
    val items: List<ServiceTemplate>,
) {
    companion object {
        /**
         * Missing or mistyped fields fall back to the org.json opt defaults of empty string, zero
         * or false, so a sparse object still yields a group.
         */
        fun from(o: JSONObject): ServiceTemplateGroup = ServiceTemplateGroup(
            o.optString("slug"),
            o.optString("name"),
            o.optBoolean("mine"),
            o.optJSONArray("items").toList { t ->
                ServiceTemplate(
                    t.optInt("idx"),
                    t.optString("name"),
                    t.optInt("priceCents"),
                    t.optInt("minutes"),
                    t.optString("description"),
                    t.optBoolean("isAddOn"),
                    t.optBoolean("have"),
                )
            },
        )
    }
}
