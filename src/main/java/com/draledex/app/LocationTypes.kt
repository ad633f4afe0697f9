/*
 * Where a business's clients come to it: the choices the profile offers (LocationTypeOption) and
 * LocationTypes, which keeps a profile's chosen keys to the known ones and names them.
 */
package com.draledex.app

/** One place a business can see its clients: the key the server keeps and the chip's text. */
data class LocationTypeOption(val key: String, val label: String)

/** The location types a business profile can choose from, several at once. */
object LocationTypes {
    /** Every choice, in the order the chips show them. */
    val options = listOf(
        LocationTypeOption("studio", "At my studio or salon"),
        LocationTypeOption("mobile", "I go to them"),
        LocationTypeOption("online", "Online"),
    )

    /** The keys of [options]. */
    val keys get() = options.map { it.key }

    /** The known keys among [types], each once, in the options' order; unknown keys drop out. */
    fun normalize(types: Collection<String>): List<String> = keys.filter { it in types }

    /** The chip text of [key], or the key itself when it is not a known choice. */
    fun label(key: String): String = options.firstOrNull { it.key == key }?.label ?: key
}
