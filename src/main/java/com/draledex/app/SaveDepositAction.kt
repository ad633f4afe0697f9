/*
 * Saves the deposit settings with the typed amount, then passes the server's reply to apply, which
 * receives the shared Compose state. Busy, error and saved flags frame the call so the screen can
 * show progress and outcome.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SaveDepositAction(
    private val settings: DepositSettings,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val amountText: MutableState<String>,
    private val settingsState: MutableState<DepositSettings>,
    private val allowed: MutableState<Boolean>,
    private val canCharge: MutableState<Boolean>,
    private val lostCount: MutableIntState,
    private val lostCents: MutableIntState,
    private val heldNow: MutableIntState,
) {
    suspend fun save() {
        busy.value = true
        error.value = null
        saved.value = null
        // The amount is typed in dollars and stored in cents.
        val amountStr = amountText.value.removePrefix("$").trim()
        // Empty or unparseable text becomes 0.0; "$12.5" gives 12.5, then 1250 cents.
        val amount = amountStr.toDoubleOrNull() ?: 0.0
        val cents = Math.round(amount * 100).toInt()
        try {
            // Only the amount changes; other fields come from the constructor's settings.
            val payload = Api.saveDeposits(settings.copy(amountCents = cents))
            apply(
                state = settingsState,
                amountText = amountText,
                allowed = allowed,
                canCharge = canCharge,
                lostCount = lostCount,
                lostCents = lostCents,
                heldNow = heldNow,
                payload = payload,
            )
            saved.value = "Saved."
        } catch (e: Exception) {
            // Any failure leaves saved null and shows the exception message.
            error.value = e.message
        }
        busy.value = false
    }
}
