/*
 * Refetches the Helcim feed for the current preset, turning a failure into a feed that carries the
 * error message.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun loadHelcimFeed(helcim: MutableState<HelcimFeed?>, preset: MutableState<String>) {
    helcim.value = null
    helcim.value = try { Api.moneyHelcim(preset.value, true) } catch (e: Exception) { HelcimFeed(true, false, e.message) }
}
