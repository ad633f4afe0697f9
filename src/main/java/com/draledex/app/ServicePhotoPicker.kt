/*
 * Sets a service's photo from a picked URI. It reads the bytes off the main thread, uploads them
 * through Api and passes the resulting service list to onUpdated. busy and onError work the same
 * way as in photo removal.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickAndSetServicePhoto(
    serviceId: Int,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    onError: (String?) -> Unit,
    onUpdated: (List<Service>) -> Unit
) {
    busy.value = true
    onError(null)
    try {
        // A null read becomes an exception, so an unreadable URI reaches onError the same way an
        // upload failure does.
        val bytes = withContext(Dispatchers.IO) { readPhotoBytes(context, uri) }
            ?: throw Exception("That photo could not be read.")
        onUpdated(Api.setServicePhoto(serviceId, bytes))
    } catch (ex: Exception) {
        onError(ex.message)
    }
    busy.value = false
}
