/*
 * Deletes a photo through the API and applies the returned payload to the shared photo list and
 * counters. Busy stays true while the call runs.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun deleteGalleryPhoto(
    photo: GalleryPhoto,
    busy: MutableState<Boolean>,
    photos: MutableState<List<GalleryPhoto>>,
    cap: MutableIntState,
    used: MutableIntState,
    left: MutableIntState,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        applyPayload(photos, cap, used, left, Api.deletePhoto(photo.id))
    } catch (ex: Exception) {
        // On failure, the exception's message is shown and the list is left unchanged.
        error.value = ex.message
    }
    busy.value = false
}
