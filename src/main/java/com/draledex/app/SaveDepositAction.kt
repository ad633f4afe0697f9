/*
 * Saves the deposit settings with the typed amount, then passes the server's reply to apply, which
 * receives the shared Compose state. Busy, error and saved flags frame the call so the screen can
 * show progress and outcome. DepositsScreen's Save runs it once the typed amount has passed its check.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Saves [settings] with the typed amount through Api.depositSave. */
class SaveDepositAction(
    private val settings: DepositSettings,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val amountText: MutableState<String>,
    private val settingsState: MutableState<DepositSettings?>,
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
        // Rounds to the nearest cent: "19.999" gives about 1999.9, which rounds to 2000.
        val cents = Math.round(amount * 100).toInt()
        try {
            // Only the amount changes; other fields come from the constructor's settings.
            val s = settings.copy(amountCents = cents)
            val body = JSONObject().apply {
                put("mode", s.mode)
                put("amount_cents", s.amountCents)
                put("prefer_save_when_declined", s.preferSaveWhenDeclined)
                // Auto-charge is sent as false when the plan cannot charge, even if the
                // switch is on.
                put("auto_charge_on_no_show", s.autoChargeOnNoShow && canCharge.value)
                // A blank notice becomes null, and org.json's put removes the key for a
                // null value, so notice_text is left out of the body.
                put("notice_text", s.noticeText.ifBlank { null })
                put("require_for_book", s.requireForBook); put("policy", s.policy); put("tier", s.tier)
                put("hold_risky", s.holdRisky); put("strike_threshold", s.strikeThreshold)
            }
            val payload = Api.depositSave(body)
            // The server reply replaces the local state, including amountText, so the
            // fields show the stored values after a save.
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
