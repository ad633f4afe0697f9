/*
 * Builds the no-show deposit settings screen. It loads the current deposit state from Api.deposits
 * once, copies it into local Compose state, lets the user edit a DepositSettings copy through a
 * stepper, switches, the who-gets-asked, how-strict and policy cards and text fields, and sends the
 * edited values through SaveDepositAction (Api.depositSave). Both the load result and the save
 * reply pass through apply, so every field is refreshed from what the server returned. The amount
 * is held twice: settings.amountCents drives the large label, while amountText is the string that
 * Save parses into amount_cents; the stepper sets both. Loading, a missing settings object and a
 * plan without access each end rendering early.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale

/** The owner's no-show protection: the deposit asked, who is asked, how strict, and the words clients see. */
@Composable
fun DepositsScreen(session: SessionViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    // The holders are named because SaveDepositAction and the card pieces write them too.
    val settingsState = remember { mutableStateOf<DepositSettings?>(null) }; var settings by settingsState
    // Bound to the Amount field; empty text fails the number parse in Save.
    val amountTextState = remember { mutableStateOf("15") }; var amountText by amountTextState // dollars string
    val allowedState = remember { mutableStateOf(true) }; val allowed by allowedState
    val canChargeState = remember { mutableStateOf(false) }; val canCharge by canChargeState
    val lostCountState = remember { mutableIntStateOf(0) }; val lostCount by lostCountState
    val lostCentsState = remember { mutableIntStateOf(0) }; val lostCents by lostCentsState
    val heldNowState = remember { mutableIntStateOf(0) }; val heldNow by heldNowState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val savedState = remember { mutableStateOf<String?>(null) }; val saved by savedState

    fun apply(payload: DepositPayload) = apply(settingsState, amountTextState, allowedState, canChargeState,
        lostCountState, lostCentsState, heldNowState, payload)

    // The stepper moves the typed amount too, so Save sends the amount shown.
    fun step(cents: Int) { settings = settings?.copy(amountCents = cents); amountText = amountOf(cents) }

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
                Text("Lost slot time to no-shows: ${lostCount} booking(s) · ${money(lostCents)}" +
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
                    StepButton("−") { step((s.amountCents - 500).coerceAtLeast(0)) }
                    Column(Modifier.padding(horizontal = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(money(s.amountCents), color = MFA.ink,
                            fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                        Text("no-show deposit", color = MFA.inkMuted, fontSize = 11.sp)
                    }
                    // The 100000-cent ceiling equals the $1,000 limit that Save checks; 99800 plus
                    // one step stays at 100000.
                    StepButton("+") { step((s.amountCents + 500).coerceAtMost(100000)) }
                }
                Spacer(Modifier.height(14.dp))
                TextField(amountText, { amountText = it },
                    label = { Text("Amount (USD)") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), colors = manageFieldColors())
            }
            SwitchRow("Auto-charge the deposit when the GUEST no-shows", s.autoChargeOnNoShow) {
                settings = s.copy(autoChargeOnNoShow = it)
            }
            if (!canCharge) {
                Text("Automated charging isn't available on this plan. Upgrade to enable it.",
                    color = MFA.inkMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }

        // Who gets asked is the mode (off / own / network); the card writes settingsState.
        MfaCard { DepositModeContent(s, settingsState) }

        if (s.mode != "off") {
            MfaCard {
                CardHeading("When it's charged")
                Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // "Always" is requireForBook; otherwise only those the mode and strictness pick.
                    val modes = listOf(true to "Always require a deposit",
                                       false to "Only when a guest booked before")
                    // Each switch acts only when turned on, so turning the active one off changes
                    // nothing and one of the two choices always stays selected, like radio buttons.
                    modes.forEach { (value, label) ->
                        SwitchRow(label, s.requireForBook == value) { if (it) settings = s.copy(requireForBook = value) }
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
            MfaCard { DepositsStrictnessContent(s, settingsState)(this) }
        }

        MfaCard { DepositsPolicySection(s, settingsState) }

        MfaCard {
            CardHeading("Booking page notice (optional)")
            TextField(s.noticeText, { settings = s.copy(noticeText = it) },
                placeholder = { Text("Blank = the standard deposit wording", fontSize = 12.sp) },
                minLines = 3, modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                colors = manageFieldColors())
            Text("Guests see this (plus the legal disclosure) before authorizing. It applies only if you override the default.",
                color = MFA.inkMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }

        Banner(error)
        Banner(saved, false)

        // Disabled while busy, so a second save cannot start until the first one finishes.
        PrimaryButton(if (busy) "Saving…" else "Save", enabled = !busy, busy = busy) {
            scope.launch {
                // The amount sent comes from the text field, not from settings.amountCents. A
                // non-number, a negative value or a value over 1000 stops here, before busy is
                // set.
                val dollars = amountText.toDoubleOrNull()
                if (dollars == null || dollars < 0 || dollars > 1000) {
                    error = "Deposit amount must be between $0 and $1,000."
                    return@launch
                }
                SaveDepositAction(s, busyState, errorState, savedState, amountTextState, settingsState,
                    allowedState, canChargeState, lostCountState, lostCentsState, heldNowState).save()
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable internal fun CardHeading(text: String) {
    Text(text, color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch does not need, which pushes the
        // switch to the right edge.
        Text(label, color = MFA.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(
            checkedTrackColor = MFA.brand, checkedThumbColor = MFA.card))
    }
}

/**
 * Copies a server payload into every holder of the deposit screen (its load and SaveDepositAction).
 * Whole-dollar amounts show without decimals and other amounts with two.
 */
fun apply(
    state: MutableState<DepositSettings?>, amountText: MutableState<String>, allowed: MutableState<Boolean>,
    canCharge: MutableState<Boolean>, lostCount: MutableIntState, lostCents: MutableIntState, heldNow: MutableIntState,
    payload: DepositPayload,
) {
    state.value = payload.settings
    amountText.value = amountOf(payload.settings.amountCents)
    allowed.value = payload.allowed; canCharge.value = payload.canCharge
    lostCount.intValue = payload.lostCount; lostCents.intValue = payload.lostCents; heldNow.intValue = payload.heldNow
}

// 1500 cents becomes "15" and 1550 becomes "15.50", with a point in every locale, as Save parses it.
internal fun amountOf(cents: Int) =
    if (cents % 100 == 0) (cents / 100).toString()
    else String.format(Locale.US, "%.2f", cents / 100.0)
