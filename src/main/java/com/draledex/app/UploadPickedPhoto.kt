/*
 * Uploads a photo the user picked and refreshes the profile form from the server's reply, updating
 * the busy, error and saved state the UI reads. The bytes and their type are read off the main
 * thread by photoBytes and sent through Api.uploadProfilePhoto, and the returned account goes to fill along with every form field.
 */
package com.draledex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadPickedPhoto(photoBusy: androidx.compose.runtime.MutableState<Boolean>, error: androidx.compose.runtime.MutableState<String?>, ctx: android.content.Context, uri: android.net.Uri, account: androidx.compose.runtime.MutableState<Account?>, name: androidx.compose.runtime.MutableState<String>, username: androidx.compose.runtime.MutableState<String>, email: androidx.compose.runtime.MutableState<String>, phone: androidx.compose.runtime.MutableState<String>, birthdate: androidx.compose.runtime.MutableState<String>, address1: androidx.compose.runtime.MutableState<String>, address2: androidx.compose.runtime.MutableState<String>, city: androidx.compose.runtime.MutableState<String>, stateField: androidx.compose.runtime.MutableState<String>, zip: androidx.compose.runtime.MutableState<String>, country: androidx.compose.runtime.MutableState<String>, saved: androidx.compose.runtime.MutableState<String?>) {
    // Clearing the old error first means any message shown afterwards comes from this attempt.
    photoBusy.value = true; error.value = null
    try {
        // A null read becomes an exception, so it lands in the same error message path as upload
        // failures.
        val (bytes, mime) = withContext(Dispatchers.IO) { photoBytes(ctx, uri) }
            ?: throw Exception("That photo could not be read.")
        val fresh = Api.uploadProfilePhoto(bytes, mime)
        fill(account, name, username, email, phone, birthdate, address1, address2, city, stateField, zip, country, fresh)
        saved.value = "Photo updated."
    } catch (e: Exception) { error.value = e.message }
    // This is reached after success or any caught Exception, so the busy flag clears in both
    // cases.
    photoBusy.value = false
}
