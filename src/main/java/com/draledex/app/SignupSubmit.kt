/*
 * Sends the sign-up form as one suspend call. It sets busy, normalises the state values and calls
 * Api.signUp. On success it adopts the returned session; otherwise it stores an error message.
 * busy is cleared on every path that ends normally, so the caller's loading state always ends.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun signupSubmit(
    isCustomer: Boolean,
    handoff: String?,
    session: SessionViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    atype: MutableState<String>,
    bname: MutableState<String>,
    btype: MutableState<String>,
    oname: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    selectedCats: MutableState<Set<String>>,
) {
    // The old error is cleared before the request, so a retry does not keep showing the previous
    // failure.
    busy.value = true; error.value = null
    try {
        val account = atype.value
        // Customers have no business name.
        val business = if (isCustomer) "" else bname.value.trim()
        val type = btype.value
        val name = oname.value.trim()
        // Normalize the email: trimmed and lowercase.
        val mail = email.value.trim().lowercase()
        val pass = password.value
        // With no handoff, an empty idToken is sent, which is the case for password sign-ups.
        val idToken = handoff ?: ""
        // Sorting fixes the order: {"nails","hair"} is sent as ["hair","nails"].
        val cats = if (isCustomer) emptyList<String>() else selectedCats.value.sorted()
        val me = Api.signUp(business, type, name, mail, pass, idToken, account, cats)
        if (me.loggedIn) {
            session.adopt(me)
            // Signed in now; the pending handoff is no longer needed.
            session.pendingSignupHandoff = null
        } else {
            // A refused sign-up keeps the pending handoff, unlike the exception path below.
            error.value = if (isCustomer) "Could not create your account." else "Could not create your business."
        }
    } catch (e: Exception) {
        error.value = e.message
        // Drop the pending handoff on failure too.
        session.pendingSignupHandoff = null
    }
    busy.value = false
}
