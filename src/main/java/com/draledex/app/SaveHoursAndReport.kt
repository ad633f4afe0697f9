/*
 * Saves the opening hours through Api, applies the response to the shared hours and profile state,
 * and reports either "Saved." or the exception message.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun saveHoursAndReport(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    saved: MutableState<String?>,
    hours: MutableState<List<OpeningHours>>,
    profileState: MutableState<BusinessProfile>,
) {
    busy.value = true; error.value = null; saved.value = null
    try {
        apply(profileState, hours, Api.saveHours(hours.value))
        saved.value = "Saved."
    } catch (e: Exception) { error.value = e.message }
    // This line runs after both success and failure.
    busy.value = false
}
