/*
 * Wraps the edit-profile photo callback as a function object of type (Uri?) -> Unit. It captures
 * the screen's coroutine scope, busy flag, account, form field states and message states. Each
 * call forwards all of them, plus the received uri, to onPhotoPicked, which uploads a
 * picked photo through uploadPickedPhoto.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PhotoPickedAction(private val scope: CoroutineScope,
private val photoBusy: MutableState<Boolean>,
private val account: MutableState<Account?>,
private val context: Context,
private val name: MutableState<String>,
private val username: MutableState<String>,
private val email: MutableState<String>,
private val phone: MutableState<String>,
private val birthdate: MutableState<String>,
private val address1: MutableState<String>,
private val address2: MutableState<String>,
private val city: MutableState<String>,
private val stateField: MutableState<String>,
private val zip: MutableState<String>,
private val country: MutableState<String>,
private val saved: MutableState<String?>,
private val error: MutableState<String?>) : (Uri?) -> Unit {
override fun invoke(uri: Uri?) {
// A null uri is passed through unchanged, so handling that case is left to
// onPhotoPicked.
onPhotoPicked(scope, photoBusy, account, context, name, username, email, phone, birthdate, address1, address2, city, stateField, zip, country, saved, error, uri)
}

}

/**
 * The picker's answer: a picked [uri] is uploaded in [scope] by uploadPickedPhoto, which refills the
 * form from the account it returns. The picker answers null when the user cancels, and then
 * nothing is launched.
 */
fun onPhotoPicked(
    scope: CoroutineScope, photoBusy: MutableState<Boolean>, account: MutableState<Account?>, context: Context,
    name: MutableState<String>, username: MutableState<String>, email: MutableState<String>, phone: MutableState<String>,
    birthdate: MutableState<String>, address1: MutableState<String>, address2: MutableState<String>,
    city: MutableState<String>, stateField: MutableState<String>, zip: MutableState<String>, country: MutableState<String>,
    saved: MutableState<String?>, error: MutableState<String?>, uri: Uri?,
) {
    if (uri == null) return
    scope.launch {
        uploadPickedPhoto(photoBusy, error, context, uri, account, name, username, email, phone, birthdate,
            address1, address2, city, stateField, zip, country, saved)
    }
}
