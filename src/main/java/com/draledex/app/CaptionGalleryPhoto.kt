/*
 * Saves a photo's caption through the API and applies the returned payload to the shared list and
 * counters, holding busy meanwhile.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun captionGalleryPhoto(
    photo: GalleryPhoto,
    busy: MutableState<Boolean>,
    captionText: MutableState<String>,
    photos: MutableState<List<GalleryPhoto>>,
    cap: MutableIntState,
    used: MutableIntState,
    left: MutableIntState,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        // The text is trimmed first, so "  dusk " is sent as "dusk".
        val caption = captionText.value.trim()
        applyPayload(photos, cap, used, left, Api.updatePhotoCaption(photo.id, caption))
    } catch (ex: Exception) {
        error.value = ex.message
    }
    busy.value = false
}
