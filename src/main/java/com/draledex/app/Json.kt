/*
 * Small readers for org.json replies that the models share: a nullable string, a nullable int, a
 * list mapped from an array of objects, and an array of strings. A missing key, a JSON null and a
 * missing array all read as "nothing" rather than as a default value.
 */
package com.draledex.app

import org.json.JSONArray
import org.json.JSONObject

/** The string under [key], or null when the key is missing or JSON null. */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

/** Top-level form of [JSONObject.str], used by models that read `str(o, "key")`. */
@JvmName("strOf")
fun str(o: JSONObject, key: String): String? = o.str(key)

/** The number under [key] as an Int, or null when it is missing, JSON null or not a number. */
fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else (opt(key) as? Number)?.toInt() ?: optString(key).toIntOrNull()

/** Maps each object of the array; a missing array gives an empty list, non-objects are skipped. */
fun <T> JSONArray?.toList(map: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(map) }

/** Top-level form of [JSONArray.toList]. */
@JvmName("toListOf")
fun <T> toList(array: JSONArray?, map: (JSONObject) -> T): List<T> = array.toList(map)

/** The array's values as strings; a missing array gives an empty list. */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }
