/*
 * Uploads a photo the user picked and refreshes the profile form from the server's reply, updating
 * the busy, error and saved state the UI reads. The bytes and their type are read off the main
 * thread by photoBytes and sent through Api.uploadProfilePhoto, and the returned account goes to fill along with every form field.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadPickedPhoto(photoBusy: MutableState<Boolean>, error: MutableState<String?>, ctx: Context, uri: Uri, account: MutableState<Account?>, name: MutableState<String>, username: MutableState<String>, email: MutableState<String>, phone: MutableState<String>, birthdate: MutableState<String>, address1: MutableState<String>, address2: MutableState<String>, city: MutableState<String>, stateField: MutableState<String>, zip: MutableState<String>, country: MutableState<String>, saved: MutableState<String?>) {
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
