/*
 * Removes the account photo through Api, then refills the account and form fields from the
 * returned account and sets a confirmation message. If an exception is thrown, its message goes to
 * error instead.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

suspend fun removePhoto(photoBusy: MutableState<Boolean>, account: MutableState<Account?>, name: MutableState<String>, username: MutableState<String>, email: MutableState<String>, phone: MutableState<String>, birthdate: MutableState<String>, address1: MutableState<String>, address2: MutableState<String>, city: MutableState<String>, stateField: MutableState<String>, zip: MutableState<String>, country: MutableState<String>, saved: MutableState<String?>, error: MutableState<String?>) {
photoBusy.value = true
try {
val updatedAccount = Api.removeAccountPhoto()
fill(account, name, username, email, phone, birthdate, address1, address2, city, stateField, zip, country, updatedAccount)
saved.value = "Photo removed."
} catch (e: Exception) {
error.value = e.message
}
// Both the success and the caught-exception paths reach this line, so the busy flag is cleared
// either way.
photoBusy.value = false
}
