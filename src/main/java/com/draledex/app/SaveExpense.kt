/*
 * Posts an expense built from the trimmed date, amount and note, calls onSaved only if the call
 * succeeds, puts any failure message in err, and always clears busy.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun saveExpense(onSaved: () -> Unit, date: MutableState<String>, category: MutableState<String>, amount: MutableState<String>, note: MutableState<String>, err: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        Api.addExpense(date.value.trim(), category.value, amount.value.trim(), note.value.trim())
        onSaved()
    } catch (e: Exception) { err.value = e.message }
    busy.value = false
}
