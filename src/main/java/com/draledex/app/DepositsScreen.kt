/*
 * Builds the no-show deposit settings screen. It loads the current deposit state from Api.deposits
 * once, copies it into local Compose state, lets the user edit a DepositSettings copy through a
 * stepper, switches and text fields, and sends the edited values with Api.depositSave. Both the
 * load result and the save reply pass through the local apply function, so every field is
 * refreshed from what the server returned. The amount is held twice: settings.amountCents drives
 * the large label and the stepper, while amountText is the string that Save parses into
 * amount_cents. Loading, a missing settings object and a plan without access each end rendering
 * early.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun DepositsScreen(session: SessionViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var settings by remember { mutableStateOf<DepositSettings?>(null) }
    // Bound to the Amount field; null and empty text both fail the number parse in Save.
    var amountText by remember { mutableStateOf<String?>("15") } // dollars string
    var allowed by remember { mutableStateOf(true) }
    var canCharge by remember { mutableStateOf(false) }
    var lostCount by remember { mutableIntStateOf(0) }
    var lostCents by remember { mutableIntStateOf(0) }
    var heldNow by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf<String?>(null) }

    // Copies a server payload into every piece of local state. Whole-dollar amounts show without
    // decimals and other amounts with two: 1500 cents becomes "15" and 1550 becomes "15.50".
    fun apply(payload: DepositPayload) {
        settings = payload.settings
        amountText = if (payload.settings.amountCents % 100 == 0) (payload.settings.amountCents / 100).toString()
        else String.format("%.2f", payload.settings.amountCents / 100.0)
        allowed = payload.allowed; canCharge = payload.canCharge
        lostCount = payload.lostCount; lostCents = payload.lostCents; heldNow = payload.heldNow
    }

    // Keyed on Unit, so the fetch runs once when the screen enters composition. loading is cleared
    // after either outcome, and a failure leaves settings null, so the error banner becomes the
    // only content.
    LaunchedEffect(Unit) {
        try { apply(Api.deposits()); error = null } catch (e: Exception) { error = e.message }
        loading = false
    }

    ManageScaffold(title = "No-show protection", onBack = onBack) {
        if (loading) {
            CircularProgressIndicator(color = MFA.brand)
            return@ManageScaffold
        }
        // The local copy lets the null check smart-cast a delegated var. Every handler below
        // copies from this snapshot s and replaces settings, which recomposes the screen with the
        // new value.
        val s = settings
        if (s == null) {
            Banner(error); return@ManageScaffold
        }

        MfaCard {
            Text("A deposit protects your show time from no-shows. Guests can be charged only for an actual no-show — never for arrival time, gear failure, or early ending (except on-site cards).",
                color = MFA.ink, fontSize = 14.sp, lineHeight = 21.sp)
            // The lost-slot line appears only after at least one no-show booking, and the held
            // count is appended only when it is positive.
            if (lostCount > 0) {
                Spacer(Modifier.height(8.dp))
                Text("Lost slot time to no-shows: ${lostCount} booking(s) · ${Money(lostCents, "USD")}" +
                    (if (heldNow > 0) " · deposits currently held: $heldNow" else ""),
                    color = MFA.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Without the plan, the editing cards and the Save button are never composed.
        if (!allowed) {
            MfaCard { Text("This feature requires a paid plan.", color = MFA.inkMuted, fontSize = 14.sp) }
            Spacer(Modifier.height(24.dp)); return@ManageScaffold
        }

        MfaCard {
            CardHeading("Details")
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Centered stepper row: − [amount / no-show] +
                Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center) {
                    // Steps down by 500 cents and clamps at zero, so 300 cents minus one step
                    // gives 0 rather than -200.
                    StepButton("−") { settings = s.copy(amountCents = (s.amountCents - 500).coerceAtLeast(0)) }
                    Column(Modifier.padding(horizontal = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(Money(s.amountCents, "USD"), color = MFA.ink,
                            fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                        Text("no-show deposit", color = MFA.inkMuted, fontSize = 11.sp)
                    }
                    // The 100000-cent ceiling equals the $1,000 limit that Save checks; 99800 plus
                    // one step stays at 100000.
                    StepButton("+") { settings = s.copy(amountCents = (s.amountCents + 500).coerceAtMost(100000)) }
                }
                Spacer(Modifier.height(14.dp))
                TextField(amountText.orEmpty(), { amountText = it },
                    label = { Text("Amount (USD)") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), colors = MFA.fieldColors())
            }
            SwitchRow("Auto-charge the deposit when the GUEST no-shows", s.autoChargeOnNoShow) {
                settings = s.copy(autoChargeOnNoShow = it)
            }
            if (!canCharge) {
                Text("Automated charging isn't available on this plan. Upgrade to enable it.",
                    color = MFA.inkMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }

        MfaCard {
            CardHeading("How it's handled")
            Column(Modifier.padding(top = 10.dp)) {
                // Checked means mode "off". Unchecking always picks "threshold", so an earlier
                // "required" choice is not restored.
                SwitchRow("I'll decide per guest (off by default)", s.mode == "off") {
                    settings = s.copy(mode = if (it) "off" else "threshold")
                }
            }
        }

        if (s.mode != "off") {
            MfaCard {
                CardHeading("When it's charged")
                Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val modes = listOf("required" to "Always require a deposit",
                                       "threshold" to "Only when a guest booked before")
                    // Each switch acts only when turned on, so turning the active one off changes
                    // nothing and one of the two modes always stays selected, like radio buttons.
                    modes.forEach { (value, label) ->
                        SwitchRow(label, s.mode == value) { if (it) settings = s.copy(mode = value) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 8.dp)) {
                        Switch(s.preferSaveWhenDeclined, {
                            settings = s.copy(preferSaveWhenDeclined = it)
                        }, colors = SwitchDefaults.colors(checkedTrackColor = MFA.brand))
                        Text("Prefer \"save card on file\" if the guest declines, so the day can still book.",
                            color = MFA.ink, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }

        MfaCard {
            CardHeading("Booking page notice (optional)")
            TextField(s.noticeText, { settings = s.copy(noticeText = it) },
                placeholder = { Text("Blank = the standard deposit wording", fontSize = 12.sp) },
                minLines = 3, modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                colors = MFA.fieldColors())
            Text("Guests see this (plus the legal disclosure) before authorizing. It applies only if you override the default.",
                color = MFA.inkMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }

        Banner(error)
        Banner(saved, false)

        // Disabled while busy, so a second save cannot start until the first one finishes.
        PrimaryButton(if (busy) "Saving…" else "Save", enabled = !busy, loading = busy) {
            scope.launch {
                // The amount sent comes from the text field, not from settings.amountCents. A
                // non-number, a negative value or a value over 1000 stops here, before busy is
                // set.
                val dollars = (amountText ?: "").toDoubleOrNull()
                if (dollars == null || dollars < 0 || dollars > 1000) {
                    error = "Deposit amount must be between $0 and $1,000."
                    return@launch
                }
                busy = true; error = null; saved = null
                // Rounds to the nearest cent: "19.999" gives about 1999.9, which rounds to 2000.
                val cents = Math.round(dollars * 100).toInt()
                val body: JSONObject
                try {
                    body = JSONObject().apply {
                        put("mode", s.mode)
                        put("amount_cents", cents)
                        put("prefer_save_when_declined", s.preferSaveWhenDeclined)
                        // Auto-charge is sent as false when the plan cannot charge, even if the
                        // switch is on.
                        put("auto_charge_on_no_show", s.autoChargeOnNoShow && canCharge)
                        // A blank notice becomes null, and org.json's put removes the key for a
                        // null value, so notice_text is left out of the body.
                        put("notice_text", s.noticeText.ifBlank { null })
                    }
                } catch (e: Exception) {
                    // put can throw JSONException. busy is reset here because the finally block
                    // below does not cover this try.
                    busy = false; error = e.message; return@launch
                }
                try {
                    val payload = Api.depositSave(body)
                    // The server reply replaces the local state, including amountText, so the
                    // fields show the stored values after a save.
                    apply(payload)
                    saved = "Saved."
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    // Runs on both success and failure, which re-enables the button.
                    busy = false
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable private fun CardHeading(text: String) {
    Text(text, color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch does not need, which pushes the
        // switch to the right edge.
        Text(label, color = MFA.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(
            checkedTrackColor = MFA.brand, checkedThumbColor = MFA.card))
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the click ripple take the
    // circle shape. Padding after clickable keeps the padded area tappable.
    Text(label, color = MFA.brand, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(CircleShape).background(MFA.bg).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 4.dp))
}
