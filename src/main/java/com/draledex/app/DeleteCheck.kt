/*
 * Parses the backend's delete preview into a DeleteCheck. from reads every field with org.json's
 * opt getters, so missing keys give false, empty lists or the default confirm word instead of
 * throwing.
 */
package com.draledex.app

import org.json.JSONObject

// What a delete would remove and what is kept, as the backend reports it,
// plus whether deletion is allowed and how it must be confirmed.
data class DeleteCheck(
    val canDelete: Boolean,
    val blockers: List<String>,
    val removes: List<String>,
    val keeps: List<String>,
    val needsPassword: Boolean,
    val confirmWord: String
) {
    companion object {
        private fun fromList(o: JSONObject, key: String): List<String> {
            // A missing key, or a value that is not an array, yields an empty list.
            val arr = o.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }
        }

        fun from(o: JSONObject) = DeleteCheck(
            canDelete = o.optBoolean("canDelete"),
            blockers = fromList(o, "blockers"),
            removes = fromList(o, "removes"),
            keeps = fromList(o, "keeps"),
            needsPassword = o.optBoolean("needsPassword"),
            confirmWord = o.optString("confirmWord").ifEmpty { "DELETE" }
        )
    }
}
