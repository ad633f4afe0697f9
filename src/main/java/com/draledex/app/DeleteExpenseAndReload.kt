/*
 * Deletes an expense, then bumps the reload counter; on failure the counter is unchanged and the
 * message is kept.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

private suspend fun deleteExpenseAndReload(id: Int, actionError: MutableState<String?>, reload: MutableState<Int>) {
    actionError.value = null
    try { Api.deleteMoneyExpense(id); reload.value++ } catch (e: Exception) { actionError.value = e.message }
}
