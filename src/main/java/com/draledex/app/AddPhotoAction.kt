/*
 * Converts the picked image to JPEG bytes off the main thread and uploads them for the current
 * package id. It then hands the payload to onSaved and refreshPhotos.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the picked image as JPEG on the IO dispatcher, uploads it and
// applies the returned payload.
suspend fun addPhotoAction(
    onSaved: (PackagesPayload) -> Unit,
    photoBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    uri: Uri,
    packageId: MutableIntState,
    photos: MutableState<List<PackagePhoto>>,
) {
    photoBusy.value = true
    error.value = null
    try {
        // Decoding and re-encoding is blocking work, so it runs on IO. Its read failures land in
        // the same catch as upload errors.
        val jpeg = withContext(Dispatchers.IO) { readPhotoJpeg(context, uri) }
        val result = Api.addPackagePhoto(packageId.intValue, jpeg)
        onSaved(result)
        refreshPhotos(packageId, photos, result)
    } catch (e: Exception) { error.value = e.message }
    photoBusy.value = false
}
