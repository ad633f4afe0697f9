/*
 * Builds an immutable settings value from one JSON object, with per-user switches under
 * "switches", platform flags under "platform", and lists under "never" and "sections". Every
 * absent key falls back to a default, so missing fields never stop parsing.
 */
package com.draledex.app

import org.json.JSONObject

data class AISettings(
    val aiEnabled: Boolean,
    val autoReply: Boolean,
    val booking: Boolean,
    val assistant: Boolean,
    val diary: Boolean,
    val diaryOff: Boolean,
    val sections: List<AIReadSection>,
    val never: List<String>,
    val facts: String,
    val platformFacts: String,
) {
    companion object {
        fun from(o: JSONObject): AISettings {
            // A missing object becomes empty, so every flag below takes its default: true for the
            // four switches, false for aiEnabled and diaryOff.
            val sw    = o.optJSONObject("switches") ?: JSONObject()
            val plat  = o.optJSONObject("platform") ?: JSONObject()
            // Entries keep the array's order; optString turns non-string entries into their text
            // form.
            val never = mutableListOf<String>().apply {
                o.optJSONArray("never")?.let { array ->
                    for (i in 0 until array.length()) add(array.optString(i))
                }
            }
            val sections = mutableListOf<AIReadSection>().apply {
                // Elements that are not objects are skipped. A section with no "read" key counts
                // as read, and one with no "platformOff" key as not off.
                o.optJSONArray("sections")?.let { array ->
                    for (i in 0 until array.length()) array.optJSONObject(i)?.let { s ->
                        add(AIReadSection(
                            key         = s.optString("key"),
                            label       = s.optString("label"),
                            note        = s.optString("note"),
                            read        = s.optBoolean("read", true),
                            platformOff = s.optBoolean("platformOff"),
                        ))
                    }
                }
            }
            return AISettings(
                aiEnabled    = plat.optBoolean("aiEnabled"),
                autoReply    = sw.optBoolean("autoReply", true),
                booking      = sw.optBoolean("booking", true),
                assistant    = sw.optBoolean("assistant", true),
                diary        = sw.optBoolean("diary", true),
                diaryOff     = plat.optBoolean("diaryOff"),
                sections     = sections,
                never        = never,
                facts        = o.optString("facts"),
                platformFacts= o.optString("platformFacts"),
            )
        }
    }
}
