/*
 * The assistant's settings form with its save: the switches (disabled where the platform has
 * switched a part off), the read-sections, the save, what the assistant can never do and the
 * facts it is given. saveAISettings sends the edited states and keeps the server's answer.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the AI settings form from one loaded settings value plus separate per-switch states. The
 * switches write only to their own states, and nothing reaches settingsState until the save button
 * runs saveAISettings.
 */
@Composable
fun ColumnScope.AISettingsScreenContent(
    settingsState: MutableState<AISettings?>, loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>, scope: CoroutineScope,
    autoReplyState: MutableState<Boolean>, bookingState: MutableState<Boolean>, assistantState: MutableState<Boolean>,
    diaryState: MutableState<Boolean>, readState: MutableState<Set<String>>,
    savedState: MutableState<Boolean>, savingState: MutableState<Boolean>
) {
    // Read once per composition. The outer s is also the value handed to saveAISettings, so a save
    // sends whatever was loaded, alongside the edited switch states.
    val s = settingsState.value
    // The spinner appears only when loading and nothing has loaded yet. During a reload with
    // settings already present, the old settings stay on screen.
    if (loadingState.value && s == null) {
        Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = MFA.brand) }
        return
    }
    // Settings are still null but loading is over, so the form cannot be built. The load error is
    // shown if there is one, otherwise the fixed fallback text.
    if (s == null) { Text(errorState.value ?: "Could not load that.", color = MFA.ink2, fontSize = 14.sp); return }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Text("When a client messages you out of hours, this answers the easy things so they are not left waiting. It never speaks as you — every reply is labelled automatic — and the conversation still shows as waiting for you.", color = MFA.ink2, fontSize = 13.sp)

        // When this is false, the note explains it, and the third switch is disabled through its
        // last argument below.
        if (!s.aiEnabled)
            Note("The AI part is switched off across the platform at the moment, so only the built-in answers are running. Everything here still applies when it is back on.")

        Text("What it is allowed to do", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)

        SwitchRow("Answer the easy questions", autoReplyState.value,
            "Your hours, prices, where you are, parking, what a client has booked next. Read from your own diary and price list — never guessed.") { autoReplyState.value = it }

        SwitchRow("Take bookings in the chat", bookingState.value,
            "Walks a client through service, day and time, checks your hours and that artist's diary, then reads it back before booking. Everything lands as pending for you to confirm.") { bookingState.value = it }

        // The trailing s.aiEnabled is the enabled flag. The switch still shows assistantState
        // while disabled, so the artist's choice survives the platform switching it off.
        SwitchRow("Let the AI handle anything else", assistantState.value,
            "Questions your data cannot answer — what a treatment involves, aftercare, how long it lasts. This sends the client's words to Google. Their name, email and phone never go.",
            s.aiEnabled) { assistantState.value = it }

        // Availability is opt-in twice: the platform has to allow it, then
        // the artist does.
        SwitchRow("Let it see your free time",
            diaryState.value && !s.diaryOff,
            if (s.diaryOff) "Switched off for every business on Brushwell."
            else "So it can answer \"has Sarah got anything Thursday?\". It is given gaps only — never who is in an appointment, what they are having, or what they paid.",
            !s.diaryOff) { diaryState.value = it }

        // Which parts of the account may enter the prompt. Only shown when
        // there is at least one such part.
        if (s.sections.isNotEmpty()) {
            Text("What it may read about you", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text("Your services, prices, opening hours and address are always used — clients can't book without them. Turn off anything else you'd rather it never mentioned.",
                color = MFA.ink2, fontSize = 12.sp)
            // The loop variable s shadows the outer settings s. Inside this loop, s.key, s.label
            // and s.platformOff belong to the section, not to AISettings.
            for (s in s.sections) {
                // A platform-blocked section always shows as off, whatever readState holds. Its
                // key is left in the set, so the artist's choice comes back if the platform allows
                // it again.
                SwitchRow(s.label,
                    !s.platformOff && s.key in readState.value,
                    if (s.platformOff) "Switched off for every business on Brushwell." else s.note,
                    !s.platformOff) {
                    // A new Set is assigned rather than mutated, so the state change triggers
                    // recomposition. Adding a key already present or removing an absent one leaves
                    // the set equal.
                    readState.value = if (it) readState.value + s.key else readState.value - s.key
                }
            }
        }

        // Any message in errorState appears just above the save button, in the danger colour.
        errorState.value?.let { Text(it, color = MFA.danger, fontSize = 12.sp) }
        // savedState is only read here. It is set and cleared inside the save flow.
        if (savedState.value) Text("Saved — that takes effect on the next message.", color = MFA.ok, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

        // The save runs as a coroutine in the caller's scope. The button is enabled only while
        // savingState is false, so a second tap is ignored while savingState stays true.
        Button(
            onClick = { scope.launch { saveAISettings(s, savingState, errorState, savedState, autoReplyState, bookingState, assistantState, diaryState, readState, settingsState) } },
            modifier = Modifier.fillMaxWidth(), enabled = !savingState.value, shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = MFA.brand)
        ) { SaveButtonText(savingState) }

        // What it can never do. Always shown, whatever the switches say.
        Text("What it can never do", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // This card is drawn from the loaded settings alone and ignores the switch states, so
        // unsaved edits do not change it.
        CardBox {
            NeverDoContent(s)
        }

        // Exactly what it is told: the facts from this account, then the
        // platform-wide facts.
        Text("Exactly what it is told", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text("Generated from your account just now. If something is wrong or missing — your address, walk-ins, gift cards — fixing it on your profile fixes it here. Together these two are the whole of it; nothing else is sent.",
            color = MFA.ink2, fontSize = 12.sp)
        // The account's own facts come first, then the platform-wide facts, in the order the
        // heading above describes.
        Mono(s.facts)
        Mono(s.platformFacts)

        // Leaves room below the last block so the text does not end flush with the bottom of the
        // column.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Saves the edited switches and, for each of the loaded settings' sections, whether it may be
 * read; the server's answer becomes the loaded settings. Runs once at a time: savingState is set
 * for its whole run, and saved or error tells the outcome.
 */
suspend fun saveAISettings(
    s: AISettings, saving: MutableState<Boolean>, error: MutableState<String?>, saved: MutableState<Boolean>,
    autoReply: MutableState<Boolean>, booking: MutableState<Boolean>, assistant: MutableState<Boolean>,
    diary: MutableState<Boolean>, read: MutableState<Set<String>>, settings: MutableState<AISettings?>,
) {
    saving.value = true; error.value = null; saved.value = false
    try {
        val switches = mapOf("autoReply" to autoReply.value, "booking" to booking.value, "assistant" to assistant.value, "diary" to diary.value)
        settings.value = Api.saveAISettings(switches, s.sections.associate { it.key to (it.key in read.value) })
        saved.value = true
    } catch (e: Exception) {
        error.value = e.message ?: "Could not save that."
    }
    saving.value = false
}

/** What the assistant can never do, one line each, as the loaded settings list it. */
@Composable
fun NeverDoContent(s: AISettings) {
    for (line in s.never) Text("✕  $line", color = MFA.ink, fontSize = 13.sp)
}
