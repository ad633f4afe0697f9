/*
 * Saves the hours, then the profile. It applies the saved profile to the shared state and then
 * refreshes the session.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun saveProfileAndRefresh(
    cur: BusinessProfile,
    session: SessionViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    saved: MutableState<String?>,
    hours: MutableState<List<OpeningHours>>,
    profileState: MutableState<BusinessProfile>,
) {
    busy.value = true; error.value = null; saved.value = null
    try {
        // An empty hours list skips the hours call. The hours response is discarded.
        if (hours.value.isNotEmpty()) {
            Api.saveHours(hours.value)
        }
        apply(profileState, hours, Api.saveProfile(cur))
        saved.value = "Saved."
        // If refresh throws, error is set while saved still reads "Saved."
        session.refresh()
    } catch (e: Exception) { error.value = e.message }
    busy.value = false
}
