/*
 * Runs a password change through shared Compose state. The busy flag and note wrap the server
 * call, and both password fields are cleared only after the call succeeds.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

// Change or set the account password, then refresh the account; a failed refresh is ignored.
private suspend fun runPasswordChange(
    pwBusy: MutableState<Boolean>, pwNote: MutableState<String?>,
    currentPw: MutableState<String>, newPw: MutableState<String>,
    account: MutableState<Account?>,
) {
    pwBusy.value = true; pwNote.value = null
    try {
        Api.changePassword(currentPw.value, newPw.value)
        pwNote.value = "Password changed."
        currentPw.value = ""; newPw.value = ""
        runCatching { account.value = Api.account() }
    } catch (e: Exception) {
        pwNote.value = e.message
    }
    // Reached on both paths, because the catch absorbs the failure.
    pwBusy.value = false
}
