/*
 * Deletes one photo by its id on the server, then hands the returned payload to onSaved and to
 * refreshPhotos along with packageId and photos.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Removes a photo and applies the returned payload.
suspend fun removePhotoAction(
    photo: PackagePhoto,
    onSaved: (PackagesPayload) -> Unit,
    photoBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    packageId: MutableIntState,
    photos: MutableState<List<PackagePhoto>>,
) {
    photoBusy.value = true
    error.value = null
    try {
        val result = Api.removePackagePhoto(photo.id)
        onSaved(result)
        refreshPhotos(packageId, photos, result)
    } catch (e: Exception) { error.value = e.message }
    // Cleared on both paths, because the catch swallows every Exception.
    photoBusy.value = false
}
