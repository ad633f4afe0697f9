/*
 * Sends the profile form's fields to the server as one map and refills the form from the server's
 * reply. The saving, error and saved states wrap the request so the UI can show progress and
 * outcome.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Save the profile fields, then fill the form back from the account the server returns.
private suspend fun saveProfile(
    saving: MutableState<Boolean>, error: MutableState<String?>, saved: MutableState<String?>,
    name: MutableState<String>, username: MutableState<String>, email: MutableState<String>,
    phone: MutableState<String>, birthdate: MutableState<String>, address1: MutableState<String>,
    address2: MutableState<String>, city: MutableState<String>, stateField: MutableState<String>,
    zip: MutableState<String>, country: MutableState<String>,
    account: MutableState<Account?>,
) {
    // Clearing both messages first keeps an earlier error or success note from showing during a
    // new attempt.
    saving.value = true; error.value = null; saved.value = null
    try {
        // Every field goes as its raw string, blanks included; the stateField value is sent under
        // "state".
        val fields = mapOf<String, Any?>(
            "name" to name.value, "username" to username.value, "email" to email.value,
            "phone" to phone.value, "birthdate" to birthdate.value,
            "address1" to address1.value, "address2" to address2.value, "city" to city.value,
            "state" to stateField.value, "zip" to zip.value, "country" to country.value,
        )
        val resp = Api.saveAccount(JSONObject(fields))
        fill(account, name, username, email, phone, birthdate, address1, address2, city, stateField, zip, country, resp)
        // Only reached if the save and fill both finish without throwing.
        saved.value = "Saved."
    } catch (e: Exception) { error.value = e.message }
    saving.value = false
}
